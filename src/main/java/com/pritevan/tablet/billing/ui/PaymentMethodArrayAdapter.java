package com.pritevan.tablet.billing.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pritevan.tablet.R;
import com.pritevan.tablet.billing.events.SetDefaultCreditCardEvent;
import com.pritevan.tablet.billing.events.UpdatePaymentMethodEvent;
import com.pritevan.tablet.billing.models.PaymentMethod;

import de.greenrobot.event.EventBus;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * RecyclerView adapter over the account's cards: type, last four digits and expiry, with the
 * default card marked. Tapping another card posts a SetDefaultCreditCardEvent for it; its Change
 * expiry link lets the user pick a new month and year and posts an UpdatePaymentMethodEvent.
 */
class PaymentMethodArrayAdapter extends RecyclerView.Adapter<PaymentMethodArrayAdapter.ViewHolder> {
    private Context mContext;
    private String mDefaultCard;
    private List mPaymentMethods;

    public PaymentMethodArrayAdapter(Context context, String defaultCard, List paymentMethods) {
        mContext = context;
        mDefaultCard = defaultCard;
        mPaymentMethods = paymentMethods;
    }

    @Override
    public int getItemCount() {
        return mPaymentMethods.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.payment_method_item, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int i) {
        final PaymentMethod paymentMethod = (PaymentMethod) mPaymentMethods.get(i);
        final boolean isDefault = paymentMethod.getId().equals(mDefaultCard);

        holder.text.setText(String.format(Locale.US, "%s •••• %s   %02d/%d", paymentMethod.getType(),
                paymentMethod.getLast4(), paymentMethod.getExpirationMonth(), paymentMethod.getExpirationYear()));
        holder.defaultLabel.setVisibility(isDefault ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(isDefault ? null : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SetDefaultCreditCardEvent event = new SetDefaultCreditCardEvent();
                event.setPaymentMethod(paymentMethod);
                EventBus.getDefault().post(event);
            }
        });
        holder.edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editExpiry(paymentMethod);
            }
        });
    }

    private void editExpiry(final PaymentMethod paymentMethod) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.payment_method_expiry, null);
        final NumberPicker month = view.findViewById(R.id.paymentMethodExpMonth);
        final NumberPicker year = view.findViewById(R.id.paymentMethodExpYear);
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        month.setMinValue(1);
        month.setMaxValue(12);
        month.setValue(paymentMethod.getExpirationMonth());
        year.setMinValue(thisYear);
        year.setMaxValue(thisYear + 20);
        year.setValue(paymentMethod.getExpirationYear());
        new AlertDialog.Builder(mContext).setTitle(R.string.payment_method_edit_expiry).setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PaymentMethod newPaymentMethod = new PaymentMethod();
                        newPaymentMethod.setId(paymentMethod.getId());
                        newPaymentMethod.setExpirationMonth(month.getValue());
                        newPaymentMethod.setExpirationYear(year.getValue());
                        UpdatePaymentMethodEvent event = new UpdatePaymentMethodEvent();
                        event.setOldPaymentMethod(paymentMethod);
                        event.setNewPaymentMethod(newPaymentMethod);
                        EventBus.getDefault().post(event);
                    }
                }).setNegativeButton(R.string.cancel, null).show();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView text;
        final TextView defaultLabel;
        final TextView edit;

        ViewHolder(View view) {
            super(view);
            text = view.findViewById(R.id.paymentMethodText);
            defaultLabel = view.findViewById(R.id.paymentMethodDefault);
            edit = view.findViewById(R.id.paymentMethodEdit);
        }
    }
}
