// Stand-in for the Stripe Android SDK (com.stripe.android.view.CardInputWidget): a plain
// horizontal LinearLayout with three EditTexts (card number, expiry "MM/YY", CVC), usable as a
// layout tag. getCard() builds a Card from them and returns it only when it passes the card's
// own checks (Card.validateCard), else null. The fields carry the tags TAG_NUMBER, TAG_EXPIRY and
// TAG_CVC so that a test can find them with findViewWithTag.
package com.stripe.android.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.stripe.android.model.Card;

public class CardInputWidget extends LinearLayout {

    public static final String FOCUS_CARD = "focus_card";
    public static final String FOCUS_EXPIRY = "focus_expiry";
    public static final String FOCUS_CVC = "focus_cvc";

    public static final String TAG_NUMBER = "card_input_number";
    public static final String TAG_EXPIRY = "card_input_expiry";
    public static final String TAG_CVC = "card_input_cvc";

    /** Told when a field gains focus and when each field becomes complete. */
    public interface CardInputListener {
        void onFocusChange(String focusField);
        void onCardComplete();
        void onExpirationComplete();
        void onCvcComplete();
    }

    private EditText numberField;
    private EditText expiryField;
    private EditText cvcField;
    private CardInputListener listener;

    public CardInputWidget(Context context) {
        super(context);
        init(context);
    }

    public CardInputWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        numberField = addField(context, TAG_NUMBER, "Card number", InputType.TYPE_CLASS_NUMBER, 23, 2f, FOCUS_CARD);
        expiryField = addField(context, TAG_EXPIRY, "MM/YY",
                InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE, 7, 1f, FOCUS_EXPIRY);
        cvcField = addField(context, TAG_CVC, "CVC", InputType.TYPE_CLASS_NUMBER, 4, 1f, FOCUS_CVC);

        // Stripe's widget formats the number and the expiry as they are typed; these plain fields
        // keep the text as entered, so the watchers strip spaces and dashes, and parseExpiry
        // strips the slash, before checking.
        numberField.addTextChangedListener(new Watcher() {
            @Override
            void changed(String text) {
                String digits = text.replace(" ", "").replace("-", "");
                Card partial = new Card(digits, null, null, null);
                if (partial.validateNumber()
                        && (!Card.VISA.equals(partial.getBrand()) || digits.length() == 16 || digits.length() == 19)) {
                    if (listener != null) listener.onCardComplete();
                    expiryField.requestFocus();
                }
            }
        });
        expiryField.addTextChangedListener(new Watcher() {
            @Override
            void changed(String text) {
                int[] monthYear = parseExpiry(text);
                if (monthYear != null
                        && new Card(null, monthYear[0], monthYear[1], null).validateExpiryDate()) {
                    if (listener != null) listener.onExpirationComplete();
                    cvcField.requestFocus();
                }
            }
        });
        cvcField.addTextChangedListener(new Watcher() {
            @Override
            void changed(String text) {
                String brand = Card.brandOf(numberField.getText().toString());
                int wanted = Card.AMERICAN_EXPRESS.equals(brand) ? 4 : 3;
                if (text.trim().length() == wanted && listener != null) listener.onCvcComplete();
            }
        });
    }

    private EditText addField(Context context, String tag, String hint, int inputType, int maxLength,
                              float weight, final String focusName) {
        EditText field = new EditText(context);
        field.setTag(tag);
        field.setHint(hint);
        field.setSingleLine(true);
        field.setInputType(inputType);
        field.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
        field.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && listener != null) listener.onFocusChange(focusName);
            }
        });
        addView(field, new LayoutParams(0, LayoutParams.WRAP_CONTENT, weight));
        return field;
    }

    public void setCardInputListener(CardInputListener listener) {
        this.listener = listener;
    }

    /** The entered card, or null while the entry is incomplete or invalid. */
    public Card getCard() {
        int[] monthYear = parseExpiry(expiryField.getText().toString());
        if (monthYear == null) return null;
        Card card = new Card(numberField.getText().toString(), monthYear[0], monthYear[1],
                cvcField.getText().toString());
        return card.validateCard() ? card : null;
    }

    /** Empties the three fields and puts the focus back on the number. */
    public void clear() {
        numberField.setText("");
        expiryField.setText("");
        cvcField.setText("");
        numberField.requestFocus();
    }

    /** "MM/YY", "MMYY", "MM/YYYY" or "MMYYYY" to {month, four-digit year}; null otherwise. */
    private static int[] parseExpiry(String text) {
        String digits = text.replace("/", "").replace(" ", "");
        if (!digits.matches("[0-9]{4}|[0-9]{6}")) return null;
        int month = Integer.parseInt(digits.substring(0, 2));
        int year = Integer.parseInt(digits.substring(2));
        if (digits.length() == 4) year += 2000;
        return new int[] { month, year };
    }

    private abstract static class Watcher implements TextWatcher {
        abstract void changed(String text);

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }

        @Override
        public void afterTextChanged(Editable s) {
            changed(s.toString());
        }
    }
}
