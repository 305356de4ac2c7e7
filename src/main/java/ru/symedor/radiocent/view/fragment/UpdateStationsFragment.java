package ru.symedor.radiocent.view.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

import ru.symedor.radiocent.R;
import ru.symedor.radiocent.impl.service.FactoryService;
import ru.symedor.radiocent.impl.service.NetworkManagementService;
import ru.symedor.radiocent.impl.service.PropertiesManagementService;
import ru.symedor.radiocent.service.IFactoryService;
import ru.symedor.radiocent.service.INetworkManagementService;

/*
 * UpdateStationsFragment is responsible for drawing dialog controlling
 * updating of radio stations from the network resource.
 * It asks the user whether to update the stations and then
 * shows the progress of the update.
 */
public class UpdateStationsFragment extends DialogFragment {
	
	private PropertiesManagementService propertiesMS;
	private INetworkManagementService networkMS;
	
	// callback for operation success
	private UpdateStationsListener listener;
	
	// whether the update is in progress
	private boolean processUpdating = false;
	
	// sections showing the user choice and the progress of the updating
	private View progressBlock;
	private View questionBlock;
	
	private ProgressBar progressBar;
	private TextView progressLabel;
	
	/*
	 * Method to get instance of dialog fragment
	 */
	public static UpdateStationsFragment getInstance() {
		UpdateStationsFragment dialog = new UpdateStationsFragment();
	    // force user choice
	    dialog.setCancelable(false); 
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		IFactoryService factoryService = FactoryService.getInstance(getActivity());
		propertiesMS = factoryService.getPropertiesMS();
		networkMS = factoryService.getNetworkMS();
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().setTitle(R.string.refresh_stations);
		View view = inflater.inflate(R.layout.update_stations_dialog_layout, container, false);
		
		questionBlock = view.findViewById(R.id.questionBlock);
		view.findViewById(R.id.cancelBtn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// remember when the user declined the update
						propertiesMS.setUpdateStationsDate(new Date());
						UpdateStationsFragment.this.dismiss();
					}
				});
		view.findViewById(R.id.okBtn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						networkMS.updateRadioList(networkMSHandler);
						processUpdating = true;
						
						questionBlock.setVisibility(View.GONE);
						progressBlock.setVisibility(View.VISIBLE);
					}
				});
		
		progressBlock = view.findViewById(R.id.progressBlock);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		progressLabel = (TextView) view.findViewById(R.id.progressLabel);
		
		if (processUpdating) {
			questionBlock.setVisibility(View.GONE);
			progressBlock.setVisibility(View.VISIBLE);
		}
		else {
			progressBlock.setVisibility(View.GONE);
			questionBlock.setVisibility(View.VISIBLE);
		}
		
		return view;
	}

	@Override 
	public void onDestroyView() {
	  if(getDialog() != null && getRetainInstance())
		  getDialog().setOnDismissListener(null);
	  super.onDestroyView();
	}
	
	private final Handler networkMSHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			int status = bundle.getInt(NetworkManagementService.STATUS_NM);
			// once the screen that showed the dialog is gone, only a success is still passed on
			if (getActivity() == null) {
				if (status == NetworkManagementService.UPDATE_RADIO_STATIONS && listener != null)
					listener.updateStationsSuccess();
				return;
			}
			switch (status) {
				// network error
				case 0:
					Toast.makeText(getActivity(), R.string.network_error,
							Toast.LENGTH_SHORT).show();
					UpdateStationsFragment.this.dismissAllowingStateLoss();
					break;
				// update finished successfully
				case NetworkManagementService.UPDATE_RADIO_STATIONS:
					Toast.makeText(getActivity(), R.string.success_refresh_stations,
							Toast.LENGTH_SHORT).show();
					if (listener != null)
						listener.updateStationsSuccess();
					UpdateStationsFragment.this.dismissAllowingStateLoss();
					break;
				// progress of the update in percent
				case NetworkManagementService.PROGRESS_UPDATE:
					int progress = bundle.getInt(NetworkManagementService.PROGRESS_COUNT);
					progressBar.setProgress(progress);
					progressLabel.setText(progress + "%");
					break;
				default:
					UpdateStationsFragment.this.dismissAllowingStateLoss();
			}
		}
	};

	public void setListener(UpdateStationsListener listener) {
		this.listener = listener;
	}

	/*
	 * UpdateStationsListener: interface describing callback
	 * for successful updating of radio stations.
	 */
	public interface UpdateStationsListener {
		
		public void updateStationsSuccess();
		
	}
	
}
