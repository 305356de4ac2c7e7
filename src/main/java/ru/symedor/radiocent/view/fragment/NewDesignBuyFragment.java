/*
 * Dialog offering the "sky_blue_design" in-app purchase, with a pager of previews, a buy button
 * and a cancel button. The fragment is retained, so its IabHelper lives across view rebuilds. The
 * first view sets the helper up and queries the inventory, which both detects an earlier purchase
 * and puts the price on the buy button; later views only query the price. A finished purchase,
 * like one found in the inventory, marks the design owned in propertiesMS, sets the current skin
 * to 1, starts ModernMainActivity and finishes the current activity.
 */
package ru.symedor.radiocent.view.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.Arrays;

import ru.symedor.radiocent.R;
import ru.symedor.radiocent.billing.utils.IabHelper;
import ru.symedor.radiocent.billing.utils.IabResult;
import ru.symedor.radiocent.billing.utils.Inventory;
import ru.symedor.radiocent.billing.utils.Purchase;
import ru.symedor.radiocent.billing.utils.SkuDetails;
import ru.symedor.radiocent.impl.service.FactoryService;
import ru.symedor.radiocent.impl.service.PropertiesManagementService;
import ru.symedor.radiocent.impl.utils.LogUtil;
import ru.symedor.radiocent.impl.utils.PublicKeyUtils;
import ru.symedor.radiocent.view.ModernMainActivity;
import ru.symedor.radiocent.view.adapter.NewDesignPagerAdapter;
import ru.obnolio.utilcommons.StringUtils;

public class NewDesignBuyFragment extends DialogFragment {
    public static NewDesignBuyFragment getInstance() {
        NewDesignBuyFragment result = new NewDesignBuyFragment();
        result.setStyle(STYLE_NO_TITLE, 0);
        return result;
    }
    private IabHelper purchaseHelper;
    /**
     * Request code passed to launchPurchaseFlow, by which the helper matches the purchase result
     * returned to the activity.
     */
    protected static final int RC_REQUEST = 1000;
    private Button buyButton;
    /**
     * Inventory from the first query after setup, or one supplied through setPurchaseInventory.
     */
    private Inventory inventory;
    private PropertiesManagementService propertiesMS;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        propertiesMS = FactoryService.getInstance(getActivity()).getPropertiesMS();
        // Retaining the instance keeps purchaseHelper and inventory when the activity is
        // recreated, so setup is not repeated on rotation.
        setRetainInstance(true);

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root =  inflater.inflate(R.layout.new_design_buy_layout, container, false);
        buyButton = (Button)root.findViewById(R.id.buyBtn);
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Relies on purchaseHelper, created further down in this method or supplied
                // through setPurchaseHelper; the outcome goes to mPurchaseFinishedListener.
                purchaseHelper.launchPurchaseFlow(getActivity(),
                        "sky_blue_design",
                        RC_REQUEST,
                        mPurchaseFinishedListener,
                        "qwerty");
            }
        });
        buyButton.requestFocus();
        View cancelBtn = root.findViewById(R.id.cancelBtn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        ViewPager viewPager = (ViewPager)root.findViewById(R.id.pager);
        NewDesignPagerAdapter pagerAdapter = new NewDesignPagerAdapter();
        viewPager.setAdapter(pagerAdapter);

        // A helper already exists when the retained fragment rebuilds its view or one was handed
        // in through setPurchaseHelper; then setup is skipped and only the SKU details are
        // requested.
        if (purchaseHelper == null) {
            purchaseHelper = new IabHelper(getActivity(), PublicKeyUtils.getPublickKey(getActivity()));
            purchaseHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    if (result.isSuccess()) {
                        // The field is read again because setup finishes asynchronously and the
                        // field can be set to null through setPurchaseHelper meanwhile.
                        if (purchaseHelper != null) {
                            purchaseHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                                @Override
                                public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                                    // A null helper or a failed query stops here, leaving the
                                    // button text without a price.
                                    if (purchaseHelper == null || result.isFailure()) return;
                                    inventory = inv;
                                    Purchase skyBluePurchase = inv.getPurchase("sky_blue_design");
                                    // An existing purchase means the design is already owned, so
                                    // it is applied as after a fresh purchase.
                                    if (skyBluePurchase != null) {
                                        propertiesMS.setHaveSkyBlueDesign(true);
                                        if (getActivity() != null) {
                                            Intent intent = new Intent(getActivity(), ModernMainActivity.class);
                                            startActivity(intent);
                                        }
                                        propertiesMS.setCurrentSkin(1);
                                        getActivity().finish();
                                    }
                                    SkuDetails skyBlueDesign = inv.getSkuDetails("sky_blue_design");
                                    if (skyBlueDesign != null) {
                                        final String price = skyBlueDesign.getPrice();
                                        LogUtil.logDebug("Price: " + price, NewDesignBuyFragment.this);
                                        // The price is shown only when non-empty, as the buy text,
                                        // a space and the price, set through runOnUiThread.
                                        if (!StringUtils.isEmpty(price)) {
                                            if (getActivity() != null) {
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        buyButton.setText((new StringBuilder()).append(getString(R.string.buy_btn_text)).append(" ").append(price).toString());
                                                    }
                                                });
                                            }
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
            });
        } else {
            try {
                // The boolean requests item details and the list limits them to the one SKU, so
                // the listener can read its price.
                purchaseHelper.queryInventoryAsync(true, Arrays.asList(new String[]{"sky_blue_design" }), getPurchaseDetailListener);
            } catch (Exception e) {

            }

        }
        // Recorded as soon as the view is built, whatever the user then does.
        propertiesMS.setShowedBuyNewDesign(true);
        return root;
    }
    /**
     * Same price handling as the first inventory query, without the check for an earlier purchase.
     */
    private IabHelper.QueryInventoryFinishedListener getPurchaseDetailListener = new IabHelper.QueryInventoryFinishedListener() {

        @Override
        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inv) {
            if (result.isSuccess()) {

                SkuDetails skyBlueDesign = inv.getSkuDetails("sky_blue_design");
                if (skyBlueDesign != null) {
                    final String price = skyBlueDesign.getPrice();
                    LogUtil.logDebug("Price: " + price, NewDesignBuyFragment.this);
                    if (!StringUtils.isEmpty(price)) {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    buyButton.setText((new StringBuilder()).append(getString(R.string.buy_btn_text)).append(" ").append(price).toString());
                                }
                            });
                        }
                    }
                }
            }
        }
    };
    @Override
    public void onDestroyView() {
        // For a retained dialog the dismiss listener is cleared before the view goes on a
        // configuration change, so the old dialog closing does not dismiss the fragment itself.
        if (getDialog() != null && getRetainInstance())
            getDialog().setOnDismissListener(null);
        super.onDestroyView();
    }

    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener
            = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            LogUtil.logDebug("Purchase finished: " + result + ", purchase: " + purchase, NewDesignBuyFragment.this);
            // Results arriving after the helper was cleared are ignored.
            if (purchaseHelper == null) return;
            if (result.isFailure()) {
                LogUtil.logDebug("Error purchasing: " + result, NewDesignBuyFragment.this);
                return;
            }
            // Only the sky blue design SKU is applied; any other purchase is only logged.
            if (purchase.getSku().equals("sky_blue_design")) {
                propertiesMS.setHaveSkyBlueDesign(true);
                if (getActivity() != null) {
                    Intent intent = new Intent(getActivity(), ModernMainActivity.class);
                    startActivity(intent);
                }
                propertiesMS.setCurrentSkin(1);
                getActivity().finish();
            }
        }
    };

    /**
     * Lets a caller supply a helper before the view is built, so onCreateView skips setup and only
     * queries the price.
     */
    public void setPurchaseHelper(IabHelper purchaseHelper) {
        this.purchaseHelper = purchaseHelper;
    }

    public void setPurchaseInventory(Inventory inventory) {
        this.inventory = inventory;
    }
}
