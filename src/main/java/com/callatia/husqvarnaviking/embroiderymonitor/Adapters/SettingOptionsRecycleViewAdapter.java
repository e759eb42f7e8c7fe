/*
 * Turns a list of SettingOptionsData into settings rows, where each row's category string picks
 * which right-hand widget shows (switch, arrow icon or text) and its navigation type picks any
 * click action. Clicks on switches, the logout row, the web rows and the licenses row are
 * forwarded to the SettingsUiCallback passed in, which does the real work. Visibility, text and
 * listeners are set again on every bind because RecyclerView reuses holders across positions.
 */
package com.callatia.husqvarnaviking.embroiderymonitor.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.callatia.husqvarnaviking.embroiderymonitor.BuildConfig;
import com.callatia.husqvarnaviking.embroiderymonitor.ClickListeners.OneClickListener;
import com.callatia.husqvarnaviking.embroiderymonitor.DataModel.SettingOptionsData;
import com.callatia.husqvarnaviking.embroiderymonitor.R;
import com.callatia.husqvarnaviking.embroiderymonitor.UiCallbacks.SettingsUiCallback;
import com.callatia.husqvarnaviking.embroiderymonitor.Utils.AppPreferences;
import com.callatia.husqvarnaviking.embroiderymonitor.Utils.Constants;
import com.callatia.husqvarnaviking.embroiderymonitor.Utils.GlobalMethods;

import java.util.ArrayList;

public class SettingOptionsRecycleViewAdapter extends RecyclerView.Adapter<SettingOptionsRecycleViewAdapter.SettingOptionsViewHolder> {
	/**
	 * Stored as given, not copied, so changes to the caller's list show up only after the adapter
	 * is notified.
	 */
	private final ArrayList<SettingOptionsData> arrSettingOptionsData;
	private final SettingsUiCallback uiCallback;
	
	public SettingOptionsRecycleViewAdapter(SettingsUiCallback uiCallback, ArrayList<SettingOptionsData> arrSettingOptionsData) {
		this.arrSettingOptionsData = arrSettingOptionsData;
		this.uiCallback = uiCallback;
	}
	
	@Override
	public SettingOptionsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_setting_options, null);
		return new SettingOptionsViewHolder(itemView);
	}
	
	@Override
	public void onBindViewHolder(final SettingOptionsViewHolder holder, int position) {
		final SettingOptionsData data = arrSettingOptionsData.get(position);
		
		// Only rows flagged to show a category get the header; the header text is still set below
		// for every matched row.
		if (data.shouldShowCategory()) {
			holder.tvCategoryName.setVisibility(View.VISIBLE);
		} else {
			holder.tvCategoryName.setVisibility(View.GONE);
		}
		
		holder.tvOption.setText(data.getOptionName());
		// Holders are reused, so the colour and click listener that only some rows set start from
		// the layout's defaults on every bind.
		holder.tvOption.setTextColor(holder.tvOption.getContext().getResources().getColor(R.color.black));
		holder.tvOption.setOnClickListener(null);
		
		// Categories are matched case-insensitively against the enum's toString. A row that
		// matches no branch keeps the visibility left by the holder's previous bind.
		if (data.getCategoryName().equalsIgnoreCase(Constants.SettingsCategory.SETTINGS.toString())) {
			// Only the SETTINGS header is upper-cased; the ACCOUNT and ABOUT headers use their
			// strings as they are.
			holder.tvCategoryName.setText(holder.tvCategoryName.getContext().getString(R.string.setting).toUpperCase());
			
			holder.rightIcon.setVisibility(View.GONE);
			holder.rightSwitch.setVisibility(View.VISIBLE);
			holder.rightText.setVisibility(View.GONE);
			
			// The tag records which preference the switch controls, so the listener below can
			// report it. If the type is neither switch type, the tag and checked state stay as the
			// previous bind left them.
			if (data.getNavigationType() == Constants.SettingsNavigationType.ANONYMOUS_DATA_SWITCH) {
				holder.rightSwitch.setTag(Constants.SwitchType.ANONYMOUS_DATA);
				holder.rightSwitch.setChecked(AppPreferences.getAllowAnonymousDataSetting(holder.rightSwitch.getContext()));
			} else if (data.getNavigationType() == Constants.SettingsNavigationType.NOTIFICATION_SWITCH) {
				holder.rightSwitch.setTag(Constants.SwitchType.NOTIFICATION);
				holder.rightSwitch.setChecked(AppPreferences.getAllowNotificationSetting(holder.rightSwitch.getContext()));
			}
			
			// This is a click listener, not a checked-change listener, so the setChecked call
			// above sends no callback during bind. By the time onClick runs, the switch has
			// already toggled, so isChecked gives the new value.
			holder.rightSwitch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					uiCallback.onSwitchSettingChanged((Constants.SwitchType) holder.rightSwitch.getTag(), holder.rightSwitch.isChecked());
				}
			});
			
		} else if (data.getCategoryName().equalsIgnoreCase(Constants.SettingsCategory.ACCOUNT.toString())) {
			holder.tvCategoryName.setText(holder.tvCategoryName.getContext().getString(R.string.account));
			
			holder.rightIcon.setVisibility(View.GONE);
			holder.rightSwitch.setVisibility(View.GONE);
			holder.rightText.setVisibility(View.GONE);
			
			// The email is read from the stored user details on each bind and appended after three
			// tab characters.
			if (data.getNavigationType() == Constants.SettingsNavigationType.EMAIL) {
				String email = AppPreferences.getUserDetails(holder.tvOption.getContext()).getEmail();
				holder.tvOption.setText(data.getOptionName().concat("\t\t\t").concat(email));
				
			} else if (data.getNavigationType() == Constants.SettingsNavigationType.LOGOUT) {
				// Only the logout row gets this colour and click handler. The reset done before
				// the branches keeps both off other rows that later reuse this holder.
				holder.tvOption.setTextColor(holder.tvOption.getContext().getResources().getColor(R.color.settings_logout_color));
				holder.tvOption.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						uiCallback.onLogoutClicked();
					}
				});
			}
			
		} else if (data.getCategoryName().equalsIgnoreCase(Constants.SettingsCategory.ABOUT.toString())) {
			holder.tvCategoryName.setText(holder.tvCategoryName.getContext().getString(R.string.about));
			
			// Every ABOUT row starts with the icon visible, and the version row below swaps it for
			// text.
			holder.rightIcon.setVisibility(View.VISIBLE);
			holder.rightSwitch.setVisibility(View.GONE);
			holder.rightText.setVisibility(View.GONE);
			
			if (data.getNavigationType() == Constants.SettingsNavigationType.PRIVACY_POLICY_WEB) {
				// The URL is fetched at bind time and captured in the listener, so a click opens
				// the value that was current when the row was bound.
				setWebUrlClickListener(holder.tvOption, GlobalMethods.getPrivacyPolicyURL());
				
			} else if (data.getNavigationType() == Constants.SettingsNavigationType.CALLATIA_PORTAL_WEB) {
				setWebUrlClickListener(holder.tvOption, GlobalMethods.getCallaTiaPortalURL());
				
			} else if (data.getNavigationType() == Constants.SettingsNavigationType.VERSION) {
				holder.rightIcon.setVisibility(View.GONE);
				holder.rightSwitch.setVisibility(View.GONE);
				holder.rightText.setVisibility(View.VISIBLE);
				// Shows the app's version name from BuildConfig.
				holder.rightText.setText(BuildConfig.VERSION_NAME);
				
			} else if (data.getNavigationType() == Constants.SettingsNavigationType.LICENSE_WEB) {
				// Uses OneClickListener instead of a plain listener and forwards the click through
				// onSingleClick.
				setLicensesClickListener(holder.tvOption, Constants.LICENSES_HTML);
			}
		}
	}
	
	@Override
	public int getItemCount() {
		return arrSettingOptionsData.size();
	}
	
	/**
	 * Looks up the five child views once, when the holder is created, so each bind reuses the
	 * references instead of searching the row layout.
	 */
	class SettingOptionsViewHolder extends RecyclerView.ViewHolder {
		TextView tvCategoryName, tvOption, rightText;
		Switch rightSwitch;
		ImageView rightIcon;
		
		private SettingOptionsViewHolder(View itemView) {
			super(itemView);
			
			initView(itemView);
		}
		
		private void initView(View itemView) {
			tvCategoryName = itemView.findViewById(R.id.tvCategoryName);
			tvOption = itemView.findViewById(R.id.tvOption);
			rightSwitch = itemView.findViewById(R.id.rightSwitch);
			rightText = itemView.findViewById(R.id.rightText);
			rightIcon = itemView.findViewById(R.id.rightIcon);
		}
	}
	
	//region WebUrl listeners and its handling
	private void setWebUrlClickListener(View view, final String url) {
		// Each listener captures its own url, so rows sharing this method keep separate targets.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				uiCallback.onWebUrlClicked(url);
			}
		});
	}
	
	private void setLicensesClickListener(View view, final String html) {
		view.setOnClickListener(new OneClickListener() {
			@Override
			public void onSingleClick(View v) {
				uiCallback.onLicensesClicked(html);
			}
		});
	}
	
	//endregion
}
