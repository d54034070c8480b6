// Stand-in for the Stripe Android SDK's Card (not served in usable form); only the members this app calls.
// The checks are local, as in the SDK: Luhn and length, a month not in the past, a 3-4 digit CVC.
package com.stripe.android.model;

import java.util.Calendar;

public class Card {
    private final String number, cvc;
    private final Integer expMonth, expYear;

    public Card(String number, Integer expMonth, Integer expYear, String cvc) {
        this.number = number == null ? null : number.replaceAll("[\\s-]", "");
        this.expMonth = expMonth;
        this.expYear = expYear;
        this.cvc = cvc == null ? null : cvc.trim();
    }

    public String getNumber() {
        return number;
    }

    public boolean validateNumber() {
        if (number == null || !number.matches("\\d{12,19}")) return false;
        int sum = 0;
        for (int i = number.length() - 1, k = 0; i >= 0; i--, k++) {
            int d = number.charAt(i) - '0';
            if (k % 2 == 1 && (d *= 2) > 9) d -= 9;
            sum += d;
        }
        return sum % 10 == 0;
    }

    public boolean validateExpiryDate() {
        if (expMonth == null || expYear == null || expMonth < 1 || expMonth > 12) return false;
        int year = expYear < 100 ? 2000 + expYear : expYear;
        Calendar now = Calendar.getInstance();
        int thisYear = now.get(Calendar.YEAR), thisMonth = now.get(Calendar.MONTH) + 1;
        return year > thisYear || (year == thisYear && expMonth >= thisMonth);
    }

    public boolean validateCVC() {
        return cvc != null && cvc.matches("\\d{3,4}");
    }
}
