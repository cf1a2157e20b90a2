/*
 * Binds a list of Play Billing subscription products into RecyclerView rows showing title,
 * description and a price. It reports the product behind a tapped subscribe button to a listener
 * supplied by the caller. Each view holder binds one product and looks its product up again at
 * click time.
 */
package com.lorlanor.posprinterdriver;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.ProductDetails;

import java.util.List;

public class SubscriptionOptionsAdapter extends RecyclerView.Adapter<SubscriptionOptionsAdapter.SubscriptionViewHolder> {

    /**
     * The caller's list is stored as given, not copied; item count, binding and click lookups all
     * read from it.
     */
    private List<ProductDetails> productDetailsList;
    private OnSubscriptionClickListener listener;

    // Interfaz para manejar clics en elementos de suscripción
    public interface OnSubscriptionClickListener {
        void onSubscriptionClick(ProductDetails productDetails);
    }

    public SubscriptionOptionsAdapter(List<ProductDetails> productDetailsList, OnSubscriptionClickListener listener) {
        this.productDetailsList = productDetailsList;
        this.listener = listener;
    }

    @Override
    public SubscriptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_subscription_option, parent, false);
        return new SubscriptionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SubscriptionViewHolder holder, int position) {
        ProductDetails productDetails = productDetailsList.get(position);
        holder.bind(productDetails);
    }

    @Override
    public int getItemCount() {
        return productDetailsList.size();
    }

    class SubscriptionViewHolder extends RecyclerView.ViewHolder {
        TextView titleTextView;
        TextView descriptionTextView;
        TextView priceTextView;
        Button subscribeButton;

        SubscriptionViewHolder(View itemView) {
            super(itemView);
            titleTextView = itemView.findViewById(R.id.titleTextView);
            descriptionTextView = itemView.findViewById(R.id.descriptionTextView);
            priceTextView = itemView.findViewById(R.id.priceTextView);
            subscribeButton = itemView.findViewById(R.id.subscribeButton);

            // The listener is attached once per holder, and the position is read at click time
            // because a recycled holder may show a different product than when it was created;
            // NO_POSITION means the row is no longer tied to an item, so the click is ignored.
            subscribeButton.setOnClickListener(v -> {
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    listener.onSubscriptionClick(productDetailsList.get(position));
                }
            });
        }

        void bind(ProductDetails productDetails) {
            titleTextView.setText(productDetails.getTitle());
            descriptionTextView.setText(productDetails.getDescription());

            // Verifica si hay ofertas de suscripción y precios disponibles
            String priceText = "??"; // Valor por defecto si no se encuentra el precio
            // Only the first offer is used, and the last of its pricing phases gives the shown
            // price: for a free trial followed by a monthly price, the monthly price appears.
            // Products with no offers, or an empty phase list, show ??.
            if (productDetails.getSubscriptionOfferDetails() != null && !productDetails.getSubscriptionOfferDetails().isEmpty()) {
                List<ProductDetails.PricingPhase> pricingPhases = productDetails.getSubscriptionOfferDetails()
                        .get(0).getPricingPhases().getPricingPhaseList();

                if (!pricingPhases.isEmpty()) {
                    priceText = pricingPhases.get(pricingPhases.size() - 1).getFormattedPrice();
                }
            }
            priceTextView.setText(priceText);
        }
    }
}
