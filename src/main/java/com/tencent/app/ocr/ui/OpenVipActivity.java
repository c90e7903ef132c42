/*
 * Lets the user pick a VIP package and pay for it. On creation it fetches the packages, sorts them
 * by their sort key, and inflates one equal-width card per package into packageList. Each card's
 * tag holds its index, so a click can set selectedIndex and recolour every card. Payment needs a
 * logged-in user: it creates an order for the selected package and passes the returned pay info to
 * WechatPayUtil.pay. It then polls the user data once per second until a package appears, saves
 * that package in AppSettings, and closes the screen. The packages list is shared by rendering,
 * selection and payment, and its order matches the order of packageList's children.
 */
package com.tencent.app.ocr.ui;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.gyf.immersionbar.ImmersionBar;
import com.ocr.app.core.api.ApiService;
import com.ocr.app.core.util.WechatPayUtil;
import com.tencent.app.ocr.R;
import com.tencent.app.ocr.model.Package;
import com.tencent.app.ocr.model.Result;
import com.tencent.app.ocr.model.UserPackage;
import com.tencent.app.ocr.model.WechatPayInfo;
import com.widget.loading.LoadingDialog;

import app.scanner.common.core.util.AppSettings;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class OpenVipActivity extends AppCompatActivity {
    /**
     * Child i of this layout is the card for packages.get(i); updateSelection depends on that
     * match.
     */
    public LinearLayout packageList;

    public final ApiService api = new ApiService();

    /**
     * Index into packages. It starts at the first card, which after sorting has the lowest sort
     * value.
     */
    public int selectedIndex = 0;

    public List<Package> packages = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_vip);
        ImmersionBar.with(this)
                .statusBarDarkFont(false)
                .init();
        findViewById(R.id.back).setOnClickListener(v -> onBackClick(v));
        packageList = findViewById(R.id.packageList);
        // The request runs off the main thread, and the result comes back on the main thread
        // because handlePackages inflates and changes views.
        api.getPackages()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> handlePackages(result), e -> showNetworkError(e));
    }

    private void onBackClick(View v) {
        finish();
    }

    /**
     * RxJava passes an exception thrown in this consumer to the error consumer, so a failed result
     * shows the same network-error toast as a failed request.
     */
    private void handlePackages(Result<List<Package>> result) throws Throwable {
        if (!result.isSuccess()) {
            throw new Exception("网络错误");
        }
        packages = result.getData();
        // Sorts in ascending order of getSort. For example, sort values 3, 1, 2 become 1, 2, 3,
        // which is also the left-to-right order of the cards.
        Collections.sort(packages, new Comparator<Package>() {
            @Override
            public int compare(Package o1, Package o2) {
                return o1.getSort() - o2.getSort();
            }
        });
        renderPackages();
    }

    private void showNetworkError(Throwable e) throws Throwable {
        Toast.makeText(this, "网络错误", Toast.LENGTH_SHORT).show();
    }


    /**
     * Width 0 with weight 1 gives every card an equal share of the row. The left margin is only
     * added from the second card on, so three cards have two gaps.
     */
    public final void renderPackages() {
        for (int i = 0; i < packages.size(); i++) {
            Package p = packages.get(i);
            View view = getLayoutInflater().inflate(R.layout.item_package, null);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.weight = 1;
            if (i > 0) {
                params.leftMargin = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
            }
            packageList.addView(view, params);

            TextView titleView = view.findViewById(R.id.title);
            titleView.setText(p.getTitle());

            TextView monthView = view.findViewById(R.id.month);
            monthView.setText("￥" + formatPrice(p.getMonthPrice(), 2) + "/月");

            TextView priceView = view.findViewById(R.id.price);
            priceView.setText("现价：￥" + formatPrice(p.getPrice(), 2));

            TextView originalPriceView = view.findViewById(R.id.originalPrice);
            // Draws the original price with a line through it.
            originalPriceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            originalPriceView.setText("原价：￥" + formatPrice(p.getOriginalPrice(), 2));

            view.setTag(i);
            view.setOnClickListener(v -> onPackageSelected(v));
        }
        updateSelection();
    }

    /**
     * Whole values print without a fractional part, so 30.0 gives "30". Other values use the given
     * precision, so 29.9 with precision 2 gives "29.90".
     */
    public final String formatPrice(float f, int precision) {
        if (f % 1 == 0) {
            return (int) f + "";
        } else {
            return String.format("%." + precision + "f", f);
        }
    }

    private void onPackageSelected(View v) {
        selectedIndex = (int) v.getTag();
        updateSelection();
    }

    /**
     * Walks packages by index and takes the child at the same index. The selected card gets the
     * selected background and orange text; every other card gets the normal background, black
     * title and month price, and grey prices.
     */
    public final void updateSelection() {
        for (int i = 0; i < packages.size(); i++) {
            View view = packageList.getChildAt(i);
            TextView titleView = view.findViewById(R.id.title);
            TextView monthView = view.findViewById(R.id.month);
            TextView priceView = view.findViewById(R.id.price);
            TextView originalPriceView = view.findViewById(R.id.originalPrice);
            if (selectedIndex == i) {
                view.setBackgroundResource(R.drawable.package_item_bg_selected);
                titleView.setTextColor(getResources().getColor(android.R.color.holo_orange_dark));
                monthView.setTextColor(getResources().getColor(android.R.color.holo_orange_dark));
                priceView.setTextColor(getResources().getColor(android.R.color.holo_orange_dark));
                originalPriceView.setTextColor(getResources().getColor(android.R.color.holo_orange_dark));
            } else {
                view.setBackgroundResource(R.drawable.package_item_bg_normal);
                titleView.setTextColor(getResources().getColor(android.R.color.black));
                monthView.setTextColor(getResources().getColor(android.R.color.black));
                priceView.setTextColor(getResources().getColor(android.R.color.darker_gray));
                originalPriceView.setTextColor(getResources().getColor(android.R.color.darker_gray));
            }
        }
    }

    /**
     * Without a login it shows a toast and opens LoginActivity, and no dialog is shown. Otherwise
     * the chain runs create order, then WechatPayUtil.pay, then the payment query. Any error in
     * the chain lands in the last consumer, which closes the dialog. Only errors from the payment
     * step also show a toast.
     */
    public void onPayClick(View v) {

        if (!AppSettings.isLogin()) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }

        LoadingDialog dialog = new LoadingDialog(this);
        dialog.show("微信支付...");

        // Pays for the card that updateSelection highlighted.
        Package pkg = packages.get(selectedIndex);
        api.createOrder(pkg.getId())
                .map(result -> {
                    if (!result.isSuccess()) {
                        throw new Exception(result.getMsg());
                    }
                    return result.getData().getContent();
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .toObservable()
                .flatMap(wechatPayInfo -> payWithWechat(wechatPayInfo))
                .flatMap(o -> queryPayResult(o))
                .subscribe(o -> onPaySuccess(dialog, o),
                        throwable -> {
                            throwable.printStackTrace();
                            dialog.dismiss();
                        });


    }

    /**
     * The argument is ignored; the emission from the payment step only triggers this query. The
     * map fails when the result is unsuccessful or lists no package, and retryWhen turns every
     * such failure into a new query.
     */
    private ObservableSource<?> queryPayResult(Object o) throws Throwable {
        return api.getUserData()
                .map(result -> {
                    if (!result.isSuccess()) {
                        throw new Exception("还未支付成功");
                    }
                    List<UserPackage> packages = result.getData().getPackages();
                    if (packages == null || packages.isEmpty()) {
                        throw new Exception("还未支付成功");
                    }
                    // A package that never expires wins, otherwise the one expiring last
                    UserPackage userPackage = null;
                    int timestamp = 0;
                    // For example, expiry times 100, 300 and -1 pick the -1 package at the break.
                    // Times 100 and 300 pick 300. Since timestamp starts at 0, a list whose only
                    // times are 0 or earlier, other than -1, leaves userPackage null, and that
                    // null is what gets saved.
                    for (UserPackage pkg : packages) {
                        if (pkg.getExpiresTime() == -1) {
                            userPackage = pkg;
                            break;
                        } else if (pkg.getExpiresTime() > timestamp) {
                            userPackage = pkg;
                            timestamp = pkg.getExpiresTime();
                        }
                    }
                    // The chosen package is stored before it is emitted, so AppSettings already holds
                    // it when onPaySuccess closes the screen.
                    AppSettings.saveUserPackage(userPackage);
                    return userPackage;
                })
                // Query again every second until the payment shows up
                .retryWhen(throwableObservable -> {
                    // Maps each error to a one-second timer, and the timer's emission resubscribes
                    // to getUserData. This code sets no limit on the number of attempts.
                    return throwableObservable.flatMap(throwable -> {
                        return Flowable.timer(1, TimeUnit.SECONDS);
                    });
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .toObservable();

    }

    /**
     * The dialog is dismissed before finish, while the activity is still showing.
     */
    private void onPaySuccess(LoadingDialog dialog, Object o) throws Throwable {
        dialog.dismiss();
        Toast.makeText(OpenVipActivity.this, "恭喜您，VIP已开通！", Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * doOnError shows the error's message but still passes the error on, so onPayClick's error
     * consumer also closes the dialog.
     */
    private ObservableSource<?> payWithWechat(WechatPayInfo wechatPayInfo) throws Throwable {
        return WechatPayUtil.pay(wechatPayInfo)
                .doOnError(throwable -> {
                    showError(throwable);
                });
    }

    private void showError(Throwable throwable) throws Throwable {
        Toast.makeText(this, throwable.getMessage(), Toast.LENGTH_SHORT).show();
    }
}
