/*
 * Integer resource IDs for two browser-actions context-menu dimension values.
 */
package androidx.browser;

public final class R$dimen {
    public static final int browser_actions_context_menu_max_width = 2131034229;
    public static final int browser_actions_context_menu_min_padding = 2131034230;
}
