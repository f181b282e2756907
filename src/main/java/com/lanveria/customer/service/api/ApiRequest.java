package com.lanveria.customer.service.api;

/**
 * A request of the chat screen for RequestHelper; the chat only sends the null one.
 */
public class ApiRequest {
}
