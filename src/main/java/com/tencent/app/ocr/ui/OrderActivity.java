/*
 * Lists orders in a vertical RecyclerView. onCreate sets up the list with an empty orders field
 * and then fetches the orders on an IO thread. A successful result replaces the field and notifies
 * the adapter. A transport failure shows a toast. The adapter is an inner class that reads the
 * activity's orders and dateFormat directly. The subscription is kept so that onDestroy can
 * dispose it.
 */
package com.tencent.app.ocr.ui;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gyf.immersionbar.ImmersionBar;
import com.ocr.app.core.api.ApiService;
import com.tencent.app.ocr.R;
import com.tencent.app.ocr.model.Order;
import com.tencent.app.ocr.model.Result;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OrderActivity extends AppCompatActivity {
    public ApiService api = new ApiService();

    public RecyclerView recyclerView;
    public OrderAdapter adapter;

    /**
     * The adapter reads this field on each call. The field is replaced rather than changed in
     * place, so each replacement must be followed by notifyDataSetChanged.
     */
    public List<Order> orders = new ArrayList<>();
    public Disposable ordersRequest;
    /**
     * A single formatter serves every row; it is used only while rows are bound on the main
     * thread.
     */
    public final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);

        ImmersionBar.with(this)
                .statusBarColor(R.color.bg_blue)
                .fitsSystemWindows(true)
                .init();
        findViewById(R.id.back).setOnClickListener(v -> onBackClick(v));
        TextView titleView = findViewById(R.id.title);
        titleView.setText("我的订单");
        recyclerView = findViewById(R.id.recyclerview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new OrderAdapter();
        recyclerView.setAdapter(adapter);

        // The Disposable is kept so that onDestroy can cancel a request that is still pending.
        ordersRequest = api.getOrders()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> handleOrders(result),
                        e -> Toast.makeText(this, "网络错误", Toast.LENGTH_SHORT).show());


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing stops a late response from calling handleOrders after the activity has been
        // destroyed.
        ordersRequest.dispose();
    }

    private void onBackClick(View v) {
        finish();
    }

    private void handleOrders(Result<List<Order>> result) throws Throwable {
        // An unsuccessful result leaves the list as it was and shows no message, unlike a
        // transport error, which shows a toast.
        if (!result.isSuccess()) return;
        orders = result.getData();
        adapter.notifyDataSetChanged();
    }

    /**
     * Holds the six TextViews of a row, so binding does not repeat the findViewById lookups.
     */
    public static class OrderViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public TextView statusView;
        public TextView amountView;
        public TextView createTimeView;
        public TextView updateTimeView;
        public TextView expiresTimeView;


        public OrderViewHolder(@NonNull View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.title);
            statusView = itemView.findViewById(R.id.status);
            amountView = itemView.findViewById(R.id.amount);
            createTimeView = itemView.findViewById(R.id.createTime);
            updateTimeView = itemView.findViewById(R.id.updateTime);
            expiresTimeView = itemView.findViewById(R.id.expiresTime);
        }
    }

    /**
     * A non-static inner class, so it can use orders, dateFormat and getLayoutInflater of the
     * enclosing activity.
     */
    public class OrderAdapter extends RecyclerView.Adapter<OrderViewHolder> {

        @Override
        public void onBindViewHolder(@NonNull OrderViewHolder holder, int position) {
            Order order = orders.get(position);
            holder.titleView.setText(order.getTitle());
            // Only status 1 counts as paid; every other value shows as unpaid.
            holder.statusView.setText(order.getStatus() == 1 ? "已支付" : "未支付");
            // The amount is stored in hundredths of the currency unit. For example, 1990 / 100f is
            // 19.9, shown as "￥19.9".
            holder.amountView.setText("￥" + order.getAmount() / 100f);
            // The stored times are seconds. Multiplying by the long literal 1000l gives
            // milliseconds as a long, which is what Date takes.
            holder.createTimeView.setText(dateFormat.format(new Date(order.getCreateTime() * 1000l)));
            holder.updateTimeView.setText(order.getStatus() == 1 ? dateFormat.format(new Date(order.getUpdateTime() * 1000l)) : "--");
            // A paid order with expiry -1 or lower shows the permanent label, and later expiry
            // times show as dates. An unpaid order shows "--", like its update time.
            holder.expiresTimeView.setText(order.getStatus() == 1 ? (order.getExpiresTime() > -1 ? dateFormat.format(new Date(order.getExpiresTime() * 1000l)) : "永久") : "--");
        }

        @NonNull
        @Override
        public OrderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Passes false for attachToRoot because the RecyclerView attaches the row itself.
            return new OrderViewHolder(getLayoutInflater().inflate(R.layout.item_order, parent, false));
        }

        @Override
        public int getItemCount() {
            return orders.size();
        }


    }
}
