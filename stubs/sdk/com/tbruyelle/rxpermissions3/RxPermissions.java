// Stand-in for RxPermissions (not served): asks the system through the Activity Result API.
package com.tbruyelle.rxpermissions3;

import android.content.pm.PackageManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;

public class RxPermissions {
    private final FragmentActivity activity;
    private final ActivityResultLauncher<String[]> launcher;
    private PublishSubject<Boolean> pending;

    /** Call before the activity is started (e.g. from a field initializer). */
    public RxPermissions(FragmentActivity activity) {
        this.activity = activity;
        launcher = activity.registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                    PublishSubject<Boolean> subject = pending;
                    pending = null;
                    if (subject != null) {
                        subject.onNext(!result.isEmpty() && !result.containsValue(false));
                        subject.onComplete();
                    }
                });
    }

    /** Emits true once when all the permissions are granted, false otherwise. */
    public Observable<Boolean> request(String... permissions) {
        List<String> missing = new ArrayList<>();
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED) {
                missing.add(p);
            }
        }
        if (missing.isEmpty()) {
            return Observable.just(true);
        }
        pending = PublishSubject.create();
        PublishSubject<Boolean> subject = pending;
        // The request is launched here, when request() is called, whereas RxPermissions only asks
        // once the returned Observable is subscribed to.
        launcher.launch(missing.toArray(new String[0]));
        return subject;
    }
}
