/*
 * Older base for source lists that holds a QuickAction menu, the text clipboard and a banner
 * header row. Subclasses set listView and call addBannerBlock before setting their adapter. Each
 * onResume then starts a BannerLoader thread for the horizontal banner when the device is portrait
 * and ads are not removed.
 */
package ru.symedor.radiocent.view.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.ClipboardManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import ru.symedor.radiocent.impl.domain.Device;
import ru.symedor.radiocent.impl.service.FactoryService;
import ru.symedor.radiocent.impl.utils.BannerHelper;
import ru.symedor.radiocent.impl.utils.BannerLoader;
import ru.symedor.radiocent.service.IFactoryService;
import ru.symedor.radiocent.service.IPropertiesManagementService;
import ru.obnolio.utilcommons.StringUtils;
import ru.obnolio.viewcommons.views.popupmenu.twitter.QuickAction;

public abstract class AbstractSourceFragment extends Fragment implements
		AdapterView.OnItemClickListener, QuickAction.OnActionItemClickListener, AdapterView.OnItemLongClickListener {
	
	protected QuickAction menu;
	protected ClipboardManager clipboardManager;
	protected IPropertiesManagementService propertiesMS;
	protected LinearLayout bannerBlock;
	protected ListView listView;

	/**
	 * Created with the fragment, so it is tied to the creating thread's looper, and it is handed
	 * to each BannerLoader.
	 */
	protected Handler bannerViewHandler = new Handler();

    private ImageView banner;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		IFactoryService factory = FactoryService.getInstance(getActivity());
		propertiesMS = factory.getPropertiesMS();
		clipboardManager = (ClipboardManager) getActivity().getSystemService(Activity.CLIPBOARD_SERVICE);	
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();

		startBannerRotation();
	}

	/**
	 * listView must already be set. The header is added as non-selectable with no data, so every
	 * list item sits one position lower and subclasses adjust for that.
	 */
	protected void addBannerBlock() {
		bannerBlock = new LinearLayout(getActivity());
        AbsListView.LayoutParams bannerBlockParams = new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        bannerBlock.setLayoutParams(bannerBlockParams);

		activateBanner();
		
		// On older platforms a header must be added before setAdapter, which is why subclasses
		// call this first.
		listView.addHeaderView(bannerBlock, null, false);
	}
	
	private void activateBanner() {
		Device device = propertiesMS.getDevice();
		// The header block is always added but gets an image only in portrait, when the helper
		// asks for a banner and ads are not removed; otherwise it stays empty.
		if (device.isPortrait() && BannerHelper.needBanner(getActivity()) && !propertiesMS.isRemovedAds()) {
            banner = new ImageView(getActivity());
            banner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BannerHelper.clickBanner(v, v.getContext() );
                }
            });
	        LinearLayout.LayoutParams bannerParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	        bannerParams.gravity = Gravity.CENTER;
	        bannerParams.setMargins(0, 5, 0, 5);
	        
	        bannerBlock.addView(banner, bannerParams);
		}
	}

	/**
	 * Runs on every resume and starts a new thread each time the checks pass. Unlike
	 * activateBanner, it does not consult needBanner.
	 */
	private void startBannerRotation() {
		Device device = propertiesMS.getDevice();
		if (device.isPortrait() && !propertiesMS.isRemovedAds()) {
			String bannerUrl = BannerHelper.getHorizontalBannerUrl(device);
			if (!StringUtils.isEmpty(bannerUrl) ) {
				new Thread(new BannerLoader(banner, bannerUrl, bannerViewHandler) ).start();
			}
		}
	}
}
