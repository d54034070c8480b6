package com.pritevan.tablet.billing.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pritevan.tablet.R;
import com.pritevan.tablet.billing.events.SetDefaultCreditCardEvent;
import com.pritevan.tablet.billing.models.PaymentMethod;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.Locale;

/**
 * RecyclerView adapter over the account's cards: type, last four digits and expiry, with the
 * default card marked. Tapping another card posts a SetDefaultCreditCardEvent for it.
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
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView text;
        final TextView defaultLabel;

        ViewHolder(View view) {
            super(view);
            text = view.findViewById(R.id.paymentMethodText);
            defaultLabel = view.findViewById(R.id.paymentMethodDefault);
        }
    }
}
