/*
 * Lets the owner of a monitored device view, add and remove observers, the email addresses the
 * device is shared with. onCreateView reads the MonitorDevice argument, shows a wait indicator and
 * asks FirebaseHelper for the user's shared devices. onLoadFinished keeps the ones for this
 * device, and fillLayout binds them to an ObserversRecyclerAdapter with add and remove listeners.
 * Both actions first obtain a fresh ID token through checkToken. They then write to Firebase
 * before sending an email with EmailSender, and if the email fails the write is undone. On resume
 * the fragment takes over the header back button and the hardware link callback, and it closes the
 * settings screen when the device unlinks.
 */
package com.cyrolor.e.fragments;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyrolor.e.R;
import com.cyrolor.e.activities.MainActivity;
import com.cyrolor.e.adapters.ObserversRecyclerAdapter;
import com.cyrolor.e.app.Tecla;
import com.cyrolor.e.asynctasks.EmailSender;
import com.cyrolor.e.helpers.FirebaseHelper;
import com.cyrolor.e.models.MonitorDevice;
import com.cyrolor.e.models.firebaseModels.SharedDevice;
import com.cyrolor.e.services.TeclaEHardwareManager;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.GetTokenResult;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class AddObserverFragment extends Fragment implements TeclaEHardwareManager.TeclaLinkCallback {

    private RecyclerView.Adapter adapter;
    private List<SharedDevice> sharedDevices;
    private MonitorDevice monitorDevice;
    private MainActivity activity;
    private View rootView;
    /**
     * Set after the first successful load so later onSuccess calls are ignored and the list is
     * built once. onError does not set it.
     */
    private boolean isLoaded;
    /**
     * Always this fragment; passed as the hardware link callback in onResume.
     */
    private AddObserverFragment mInstance;

    @Nullable
    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        activity = (MainActivity) getActivity();
        mInstance = this;
        rootView = inflater.inflate(R.layout.fragment_add_observer, container, false);
        // The fragment needs arguments holding a Serializable MonitorDevice under "LOCAL_TECLAE";
        // without arguments getArguments() is null and this throws.
        monitorDevice = (MonitorDevice) getArguments().getSerializable("LOCAL_TECLAE");
        Tecla.getInstance().showWait(R.string.please_wait);

        // Passes the signed-in user's email with the key "mailOwner"; the results are narrowed to
        // this device in onLoadFinished.
        FirebaseHelper.getInstance().readSharedDevices(Tecla.persistence.getUserEmail(), "mailOwner", new FirebaseHelper.FirebaseSharedDeviceListener() {

            @Override
            public void onSuccess(ArrayList<SharedDevice> object) {
                if (!isLoaded) {
                    onLoadFinished(object);
                    isLoaded = true;
                }
            }

            @Override
            public void onError() {
                // On error the list still renders, holding only the trailing null slot, and the
                // wait indicator is hidden.
                onLoadFinished(new ArrayList<SharedDevice>());
            }
        });
        return rootView;
    }

    private void setBackAction() {
        // The root view has to be focusable and focused to receive key events. Only the back key's
        // ACTION_UP pops, so one press pops the back stack once, not once for down and once for
        // up.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean processed = false;
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    onBackPress();
                    processed = true;
                }
                return processed;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on every resume so the shared header back button and link callback point at this
        // fragment while it is visible.
        activity.showTeclaHeader(R.string.observers);
        activity.setTeclaHeaderOnBackClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPress();
            }
        });
        setBackAction();
        activity.mTeclaEHardwareManager.setTeclaLinkCallback(mInstance);
    }

    private void onBackPress() {
        activity.getSupportFragmentManager().popBackStack();
    }

    private void onLoadFinished(List<SharedDevice> sharedDevices) {
        // Copies this device's observers from the owner's shared devices and appends one null as
        // the last entry. The adapter receives that null, emailExists skips it, and fillLayout
        // scrolls to it. With no observers, the list holds only the null.
        this.sharedDevices = new ArrayList<>();
        for (SharedDevice sharedDevice : sharedDevices){
            // TextUtils.equals treats two null ids as equal, so entries with no id match a device
            // with no id.
            if (TextUtils.equals(sharedDevice.getIdDevice(), monitorDevice.getSharedDevice().getIdDevice()))
                this.sharedDevices.add(sharedDevice);
        }
        this.sharedDevices.add(null);
        fillLayout();
        Tecla.getInstance().hideWait(Tecla.MsWait.MS_WAIT_UI_STANDARD);
    }

    private void fillLayout() {
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        adapter = new ObserversRecyclerAdapter(activity.getApplicationContext(), sharedDevices);
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(adapter);
        // Scrolls to the last position, which is always the null slot appended in onLoadFinished.
        recyclerView.scrollToPosition(sharedDevices.size()-1);
        ((ObserversRecyclerAdapter) adapter).setActionClickListener(new ObserversRecyclerAdapter.OnActionClickListener() {
            @Override
            public void onClick(final SharedDevice device) {
                // The confirmation text is the remove_observer_message format filled with the
                // observer's email.
                String message = String.format(getString(R.string.remove_observer_message), device.getMailShared());

                AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                        .setMessage(message)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                checkToken(new OnTokenReceiveListener() {
                                    @Override
                                    public void onReceive(String accessToken) {
                                        handleRemoveObserver(device, accessToken);
                                    }
                                });
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                builder.show();
            }
        });

        ((ObserversRecyclerAdapter) adapter).setObserverAddListener(new ObserversRecyclerAdapter.OnObserverAddListener() {
            @Override
            public void onAdd(final String emailAddress) {
                checkToken(new OnTokenReceiveListener() {
                    @Override
                    public void onReceive(String accessToken) {
                        handleAddObserver(emailAddress, accessToken);
                    }
                });
            }
        });
    }

    private void checkToken(final OnTokenReceiveListener onTokenReceiveListener) {
        // true forces a fresh ID token. If the task fails, the listener is never called and the
        // user sees the failure's message.
        Tecla.firebase.getUser().getIdToken(true)
                .addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                    @Override
                    public void onComplete(@NonNull Task<GetTokenResult> task) {
                        if (task.isSuccessful()) {
                            String idToken = task.getResult().getToken();
                            onTokenReceiveListener.onReceive(idToken);
                        } else {
                            Tecla.showMessage(task.getException().getMessage());
                        }
                    }
                });
    }

    /**
     * The device is removed from Firebase before the email is sent. If the email fails, onError
     * saves it back, and the adapter drops the row only on success. Without a network connection
     * nothing is removed and only a message is shown.
     */
    private void handleRemoveObserver(SharedDevice device,String accessToken){
        if (Tecla.isConnectedToNetwork()) {
            Tecla.getInstance().showWait(R.string.please_wait);
            FirebaseHelper.getInstance().removeSharedDevice(device);
            EmailSender emailSender = new EmailSender(false,accessToken);
            emailSender.setOnEmailSentListener(new EmailSender.OnEmailSentListener() {
                @Override
                public void onSuccess(SharedDevice sharedDevice) {
                    ((ObserversRecyclerAdapter) adapter).removeItem(sharedDevice);
                    Tecla.getInstance().hideWait();
                }

                @Override
                public void onError(SharedDevice sharedDevice) {
                    Tecla.showMessage(R.string.fail_remove_observer);
                    FirebaseHelper.getInstance().saveSharedDevice(sharedDevice);
                    Tecla.getInstance().hideWait();
                }
            });
            emailSender.execute(device);

        } else {
            Tecla.showMessage(R.string.requirement_internet_connection);
        }
    }

    /**
     * Both validators report problems by throwing, and any exception's message is shown instead of
     * adding. A new SharedDevice copies the name, device id and owner email from this device and
     * adds the observer's email.
     */
    private void handleAddObserver(String emailAddress, String accessToken) {
        try {
            Tecla.validator.checkEmail(emailAddress);
            Tecla.validator.checkNetworkConnection();
            if(!emailExists(emailAddress)){
                SharedDevice sharedDevice = new SharedDevice(monitorDevice.getSharedDevice().getName());
                sharedDevice.setIdDevice(monitorDevice.getSharedDevice().getIdDevice());
                sharedDevice.setMailOwner(monitorDevice.getSharedDevice().getMailOwner());
                sharedDevice.setMailShared(emailAddress);
                addObserver(sharedDevice, accessToken);
            }else{
                Tecla.showMessage(R.string.email_exist);
            }

        } catch (Exception e) {
            Tecla.showMessage(e.getMessage());
        }

    }

    /**
     * Mirrors removal: the device is saved first and removed again if the email fails. The row is
     * added only when the sender reports success, using the device it returns.
     */
    private void addObserver(SharedDevice sharedDevice, String accessToken) {
        Tecla.getInstance().hideKeyboard(activity);
        Tecla.getInstance().showWait(R.string.please_wait);
        FirebaseHelper.getInstance().saveSharedDevice(sharedDevice);
        EmailSender emailSender = new EmailSender(true, accessToken);
        emailSender.setOnEmailSentListener(new EmailSender.OnEmailSentListener() {
            @Override
            public void onSuccess(SharedDevice sharedDevice) {
                ((ObserversRecyclerAdapter) adapter).addItem(sharedDevice);
                Tecla.getInstance().hideWait();
            }

            @Override
            public void onError(SharedDevice sharedDevice) {
                Tecla.showMessage(R.string.fail_add_observer);
                FirebaseHelper.getInstance().removeSharedDevice(sharedDevice);
                Tecla.getInstance().hideWait();
            }
        });
        emailSender.execute(sharedDevice);
    }

    private boolean emailExists(String emailAddressToCheck){
        if(monitorDevice.getSharedDevice().getMailOwner().equals(emailAddressToCheck)) return true;
        for(SharedDevice sharedDevice : sharedDevices){
            if(sharedDevice!=null && sharedDevice.getMailShared().equals(emailAddressToCheck)) return true;
        }
        return false;
    }

    @Override
    public void onLinked(BluetoothDevice device) {
    }

    @Override
    public void onUnlinked(BluetoothDevice device) {
        activity.closeSettingsFragment();
    }

    @Override
    public void onLinkError(TeclaEHardwareManager.AppError code) {
    }

    /**
     * Receives the ID token obtained by checkToken; called only when the token task succeeds.
     */
    private interface OnTokenReceiveListener{
        void onReceive(String accessToken);
    }
}
