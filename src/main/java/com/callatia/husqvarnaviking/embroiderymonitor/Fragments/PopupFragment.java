/*
 * Shows a popup that reports a camera problem, a sent or failed image, or an incompatible hoop or
 * machine, and closes it by popping the activity's fragment back stack. newInstance stores the
 * popup type and machine in fields; onViewCreated then binds the views, wires the close and retry
 * listeners, and fills the icon, texts and visibility from the type. Every close path, whether a
 * container tap or the retry icon, goes through closePopupFragment.
 */
package com.callatia.husqvarnaviking.embroiderymonitor.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.callatia.husqvarnaviking.embroiderymonitor.DataModel.Machine;
import com.callatia.husqvarnaviking.embroiderymonitor.DataModel.PopupType;
import com.callatia.husqvarnaviking.embroiderymonitor.R;

public class PopupFragment extends Fragment {

    /**
     * Factory that sets popupType and machine directly on the new instance. machine is read only
     * for IMAGE_SUCCESS and may be null, in which case the machine row keeps whatever the layout
     * inflated.
     */
    public static PopupFragment newInstance(PopupType popupType, Machine machine) {
        PopupFragment fragment = new PopupFragment();
        fragment.popupType = popupType;
        fragment.machine = machine;
        return fragment;
    }

    /**
     * Default used when the fragment is built without newInstance, which selects the camera-error
     * content. It must not be null, because initResourcesForPopupType calls equals on it.
     */
    PopupType popupType = PopupType.CAMERA;
    Machine machine = null;

    ImageView mPopupIcon;
    ImageView mPopupMachineIcon;
    ImageView mPopupRefreshIcon;
    TextView mPopupTitleText;
    TextView mPopupDescrText;
    TextView mPopupMachineNameText;
    LinearLayout mPopupMachineLayout;
    RelativeLayout mPopupContainer;
    RelativeLayout mPopupBackgroundContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_popup, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initViews has to run first: the three following steps dereference the view fields it
        // assigns, and would throw NullPointerException before it.
        initViews(view);
        initClickForCloseView();
        setupRetryButton();
        initResourcesForPopupType();
    }

    /**
     * Chooses the icon, title, description and which of the retry icon and machine row are shown.
     * The retry icon is visible only for CAMERA and IMAGE_FAILED, and the machine row only for
     * IMAGE_SUCCESS. A type matching none of the branches leaves every view as the layout inflated
     * it.
     */
    private void initResourcesForPopupType() {
        if (popupType.equals(PopupType.CAMERA)) {
            mPopupIcon.setImageResource(R.drawable.icon_image_exclamation);
            mPopupRefreshIcon.setVisibility(View.VISIBLE);
            mPopupMachineLayout.setVisibility(View.GONE);

            mPopupTitleText.setText(R.string.callatia_pop_camera_title);
            mPopupDescrText.setText(R.string.callatia_pop_camera_descr);
        } else if (popupType.equals(PopupType.IMAGE_SUCCESS)) {
            mPopupIcon.setImageResource(R.drawable.icon_send_check);
            mPopupRefreshIcon.setVisibility(View.GONE);
            mPopupMachineLayout.setVisibility(View.VISIBLE);

            if (machine != null) {
                // The machine icon comes from the machine's client type and the name from the
                // machine itself, so the success popup shows which machine received the image.
                mPopupMachineIcon.setImageResource(machine.getClientTypeImageId());
                mPopupMachineNameText.setText(machine.getName());
            }
            mPopupTitleText.setText(R.string.callatia_pop_image_sent_title);
            mPopupDescrText.setText(R.string.callatia_pop_image_sent_descr);
        } else if (popupType.equals(PopupType.IMAGE_FAILED)) {
            mPopupIcon.setImageResource(R.drawable.icon_send_to_exclamation);
            mPopupRefreshIcon.setVisibility(View.VISIBLE);
            mPopupMachineLayout.setVisibility(View.GONE);
            mPopupTitleText.setText(R.string.callatia_pop_sent_failed_title);
            mPopupDescrText.setText(R.string.callatia_pop_sent_failed_descr);
        } else if (popupType.equals(PopupType.NON_COMPAT_HOOP)) {
            mPopupIcon.setImageResource(R.drawable.icon_send_to_exclamation);
            mPopupRefreshIcon.setVisibility(View.GONE);
            mPopupMachineLayout.setVisibility(View.GONE);
            // Both incompatibility types share the icon and this title and differ only in their
            // description string.
            mPopupTitleText.setText(R.string.callaTia_pop_incompat_singular_device);
            mPopupDescrText.setText(R.string.callatia_pop_non_compat_hoop_descr);
        } else if (popupType.equals(PopupType.NON_COMPAT_MACHINE)) {
            mPopupIcon.setImageResource(R.drawable.icon_send_to_exclamation);
            mPopupRefreshIcon.setVisibility(View.GONE);
            mPopupMachineLayout.setVisibility(View.GONE);
            mPopupTitleText.setText(R.string.callaTia_pop_incompat_singular_device);
            mPopupDescrText.setText(R.string.callatia_pop_non_compat_device_descr);
        }
    }

    private void initViews(View view) {
        mPopupIcon = view.findViewById(R.id.popupIcon);
        mPopupMachineIcon = view.findViewById(R.id.popupMachineIcon);
        mPopupRefreshIcon = view.findViewById(R.id.popupRefreshIcon);
        mPopupTitleText = view.findViewById(R.id.popupTitle);
        mPopupDescrText = view.findViewById(R.id.popupDescr);
        mPopupMachineNameText = view.findViewById(R.id.popupMachineName);
        mPopupMachineLayout = view.findViewById(R.id.popupMachine);
        mPopupContainer = view.findViewById(R.id.popupContainer);
        mPopupBackgroundContainer = view.findViewById(R.id.popupBackgroundContainer);
    }

    /**
     * A tap on either the popup container or the background behind it dismisses the popup, so both
     * areas get the same listener.
     */
    private void initClickForCloseView() {
        mPopupContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closePopupFragment();
            }
        });

        mPopupBackgroundContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closePopupFragment();
            }
        });
    }

    private void setupRetryButton() {
        // The touch listener runs before the click listener for the same gesture, which is why the
        // two are registered separately.
        mPopupRefreshIcon.setOnTouchListener(refreshButtonFocused);
        mPopupRefreshIcon.setOnClickListener(refreshButtonClicked);
    }

    private View.OnClickListener refreshButtonClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The selected image is set again because the touch listener has already restored the
            // normal image on ACTION_UP before onClick runs. Retry here only closes the popup.
            mPopupRefreshIcon.setImageResource(R.drawable.btn_retry_sel);
            closePopupFragment();
        }
    };


    /**
     * Gives pressed-state feedback: ACTION_DOWN shows the selected retry image and ACTION_UP
     * restores the normal one.
     */
    private View.OnTouchListener refreshButtonFocused = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mPopupRefreshIcon.setImageResource(R.drawable.btn_retry_sel);
                    break;

                case MotionEvent.ACTION_UP:
                    mPopupRefreshIcon.setImageResource(R.drawable.btn_retry);
                    break;

            }
            // Returning false leaves the event unconsumed, so the view's own handling still turns
            // the gesture into a click for refreshButtonClicked.
            return false;
        }
    };

    private void closePopupFragment() {
        // Pops the top entry synchronously, so the popup closes only if its transaction is the
        // last one on the back stack.
        this.getActivity().getSupportFragmentManager().popBackStackImmediate();
    }
}
