package com.lorlanor.posprinterdriver;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.ProductDetails;

import java.util.List;

public class SubscriptionOptionsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription_options);

        // Configura el RecyclerView
        RecyclerView recyclerView = findViewById(R.id.subscriptionRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Obtén la lista de productos desde SubscriptionDataHolder
        List<ProductDetails> productDetailsList = SubscriptionDataHolder.getProductDetailsList();

        // Null means no list was stored before this screen opened; the screen then stays empty and
        // nothing is returned.
        if (productDetailsList != null) {
            // Inicializa el adaptador con la lista de productos
            SubscriptionOptionsAdapter adapter = new SubscriptionOptionsAdapter(productDetailsList, productDetails -> {
                // Devuelve el producto elegido cuando el usuario hace clic en él
                startSubscriptionFlow(productDetails);
            });
            recyclerView.setAdapter(adapter);
        } else {
            Log.e("Billing", "No se recibieron detalles de productos de suscripción.");
        }
    }

    // Método para manejar el flujo de suscripción
    private void startSubscriptionFlow(ProductDetails productDetails) {
        // Devuelve el resultado con el `productId` seleccionado
        Intent resultIntent = new Intent();
        // The caller reads "selected_product_id" from the result; if the user backs out, no result
        // is set and it gets RESULT_CANCELED.
        resultIntent.putExtra("selected_product_id", productDetails.getProductId());
        setResult(RESULT_OK, resultIntent);
        finish(); // Termina la actividad y devuelve el resultado
    }
}
