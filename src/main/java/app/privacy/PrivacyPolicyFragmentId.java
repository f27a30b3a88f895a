/*
 * Exposes one int constant, which Java inlines into every class that reads it.
 */
package app.privacy;

public final class PrivacyPolicyFragmentId {
    public static final int rxe__privacy_policy_with_ui__fragment__privacy_policy = 2131558594;
}
