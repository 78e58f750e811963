/*
 * Stand-in for the billing service behind the game's purchase offers (a revive, the finisher,
 * money and star power), which cannot be had here. It answers every offer unpaid; only a test's
 * own call to answerPaid may make it answer paid.
 */
package billing;

public final class Billing {
    private static boolean paid = false;

    /** True when the offer was bought. */
    public static boolean purchase(int offer) {
        return paid;
    }

    /** For tests only. */
    public static void answerPaid(boolean answer) {
        paid = answer;
    }
}
