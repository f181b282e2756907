/*
 * Empty class in the feedback package with no fields or methods.
 */
package com.lanveria.customer.service.feedback;

public class BaseInfo {
}
