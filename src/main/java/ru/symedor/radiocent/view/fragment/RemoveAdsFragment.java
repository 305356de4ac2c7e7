/*
 * Shows a dialog that sells the "remove_ads" item through in-app billing via IabHelper. The helper
 * is either supplied through setPurchaseHelper, in which case only price details are queried, or
 * created and set up in onCreateView, which then queries inventory. If the item is already owned,
 * or a purchase of it finishes successfully, removeAds is set in propertiesMS, the dialog closes
 * and the activity is recreated. Otherwise the price, when known, is appended to the buy button
 * text. The instance is retained, so the helper survives configuration changes.
 */
package ru.symedor.radiocent.view.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.Arrays;
import java.util.List;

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
import ru.obnolio.utilcommons.StringUtils;

public class RemoveAdsFragment extends DialogFragment {
	private Inventory inventory;
	private Button buyButton;
	private IabHelper purchaseHelper;
	private PropertiesManagementService propertiesMS;
	
	// Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		// Results are ignored once no helper is set.
		public void onIabPurchaseFinished(IabResult result, final Purchase purchase) {
			LogUtil.logDebug("Purchase finished: " + result + ", purchase: " + purchase, RemoveAdsFragment.this);

			if (purchaseHelper != null) {
				if (result.isFailure()) {
					LogUtil.logDebug("Error purchasing: " + result, RemoveAdsFragment.this);
				}else if (purchase.getSku().equals("remove_ads")) {
					propertiesMS.setRemoveAds(true);
						
					if (getActivity() != null) {
						dismiss();
						getActivity().recreate();
					}
				}
			}
		}
	};
		
    /**
     * Used only when a helper was supplied; the button text is changed on the UI thread, since the
     * callback may arrive on another thread.
     */
    private IabHelper.QueryInventoryFinishedListener getPurchaseDetailListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inv) {
			if (result.isSuccess()) {
				SkuDetails skuDetails = inv.getSkuDetails("remove_ads");
				
				if (skuDetails != null) {
					final String price = skuDetails.getPrice();
					LogUtil.logDebug("Price: " + price, RemoveAdsFragment.this);
				
					// An empty price leaves the button's default text.
					if (!StringUtils.isEmpty(price) && getActivity() != null) {		
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								buyButton.setText(getString(R.string.remove_ads_btn_text) + " " + price);
							}
						});
					}
				}				
			}
		}
	};
    
	// Request code for the purchase flow
	protected static final int RC_REQUEST = 1000;
	
	public static RemoveAdsFragment getInstance() {
		RemoveAdsFragment fragment = new RemoveAdsFragment();
		// STYLE_NO_TITLE removes the dialog's title area.
		fragment.setStyle(STYLE_NO_TITLE, 0);
		return fragment;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		propertiesMS = FactoryService.getInstance(getActivity()).getPropertiesMS();
		
        // Because the instance is retained, purchaseHelper is still set after rotation, so
        // onCreateView reuses it instead of setting up a new one.
        setRetainInstance(true);
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.remove_ads_buy_layout, container, false);
		
		buyButton = (Button) view.findViewById(R.id.buyBtn);
		buyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	            String payload = "qwerty";
	            // RC_REQUEST is passed so that the purchase result can be matched to this flow.
	            purchaseHelper.launchPurchaseFlow(getActivity(), "remove_ads", (int)RC_REQUEST, 
                			mPurchaseFinishedListener, payload);	
			}
		});
		buyButton.requestFocus();
		
		View cancelButton = view.findViewById(R.id.cancelBtn);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		// A new helper must finish startSetup before any inventory query, so the query is chained
		// inside the setup callback.
		if (purchaseHelper == null) {
			purchaseHelper = new IabHelper(getActivity(), PublicKeyUtils.getPublickKey(getActivity()));
			purchaseHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				
				@Override
				public void onIabSetupFinished(IabResult result) {
					if (result.isSuccess() && purchaseHelper != null) {
						purchaseHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
							@Override
							public void onQueryInventoryFinished(IabResult result, Inventory inv) {
								if (purchaseHelper != null) {
									if (!result.isFailure()) {
										inventory = inv;

										// An existing purchase means the item is already owned, so
										// the dialog closes without offering a purchase.
										Purchase premiumPurchase = inv.getPurchase("remove_ads");
										if (premiumPurchase != null) {
											propertiesMS.setRemoveAds(true);

											if (getActivity() != null) {
												dismiss();
												getActivity().recreate();
											}
										} else {
											SkuDetails skuDetails = inv.getSkuDetails("remove_ads");
											
											if (skuDetails != null) {
												final String price = skuDetails.getPrice();
												LogUtil.logDebug("Price: " + price, RemoveAdsFragment.this);
											
												if (!StringUtils.isEmpty(price) && getActivity() != null) {		
													getActivity().runOnUiThread(new Runnable() {
														@Override
														public void run() {
															buyButton.setText(getString(R.string.remove_ads_btn_text) + " " + price);
														}
													});
												}
											}
										}
									}
								}
							}
						});	
					}
				}
			});
		} else {
            try {
                // query the remove-ads item to show its price
                List<String> additionalSkuList = Arrays.asList(new String[]{"remove_ads"});
                // The true flag and the SKU list request item details so that the price can be
                // shown; any exception is swallowed, and the dialog then keeps its default text.
                purchaseHelper.queryInventoryAsync(true, additionalSkuList, getPurchaseDetailListener);
            } catch (Exception e) {
            	
            }
        }
		
		// Marked on every view creation, including recreation after rotation.
		propertiesMS.setShowedRemoveAds(true);
		
		return view;
	}
	
	@Override
	public void onDestroyView() {
	    // Clearing the listener keeps a retained dialog's teardown during a configuration change
	    // from removing the fragment.
	    if (getDialog() != null && getRetainInstance() )
	        getDialog().setOnDismissListener(null);
	    super.onDestroyView();
	}
	
	/**
	 * Meant to be called before the dialog is shown, so that onCreateView reuses the helper.
	 */
	public void setPurchaseHelper(IabHelper purchaseHelper) {
		this.purchaseHelper = purchaseHelper;
	}
	
	public void setPurchaseInventory(Inventory inventory) {
		this.inventory = inventory;
	}
}
