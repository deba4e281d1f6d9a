/*
 * Shows one button per shop item plus a back button, and finishes with the chosen item's full
 * product id as its result.
 */
package jp.valdefen.inappbilling;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import jp.valdefen.syateki.R;

/**
 * The shop: returns the chosen product id as the extra "itemId" with RESULT_OK, or
 * RESULT_CANCELED from the back button.
 */
public class PurchaseActivity extends Activity implements View.OnClickListener {
    /**
     * Parallel to ITEM_IDS: the button at index i sells the item at index i.
     */
    private static final int[] ITEM_BUTTONS = { R.id.button_coin5, R.id.button_coin11,
            R.id.button_coin28, R.id.button_coin60, R.id.button_special_bazooka, R.id.button_ad };
    private static final String[] ITEM_IDS = { "coin5", "coin11", "coin28", "coin60",
            "specialbazooka", "adsremover" };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.purchase);
        for (int id : ITEM_BUTTONS) {
            findViewById(id).setOnClickListener(this);
        }
        findViewById(R.id.button_back).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Canceled is set first, so the back button, which matches no item, leaves it in place.
        setResult(RESULT_CANCELED);
        for (int i = 0; i < ITEM_BUTTONS.length; i++) {
            if (v.getId() == ITEM_BUTTONS[i]) {
                // For example, button_coin11 sits at index 1 and returns
                // jp.valdefen.syateki.coin11.
                setResult(RESULT_OK, new Intent().putExtra("itemId",
                        "jp.valdefen.syateki." + ITEM_IDS[i]));
            }
        }
        finish();
    }
}
