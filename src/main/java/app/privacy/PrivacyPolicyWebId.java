/*
 * Exposes one compile-time int constant; changing it means recompiling every class that uses it.
 */
package app.privacy;

public final class PrivacyPolicyWebId {
    public static final int rxe__privacy_policy_with_ui__web = 2131362272;
}
