/*
 * Shows the single product whose type and productId are both "all", with a pay button. onCreate
 * calls loadProduct. When the query finds a match, the callback stores the first result in
 * productVo and calls updateViews to show its image. With no match it shows a toast and closes the
 * screen. The pay button only shows a toast message.
 */
package com.alnolio.icarus.alnolio.Moduel.Purchase;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.squareup.picasso.Picasso;
import com.alnolio.icarus.alnolio.Base.BaseActivity;
import com.alnolio.icarus.alnolio.R;

import java.util.List;

public class SimplePurchaseActivity extends BaseActivity {
    private ImageView productIV;
    private Button payBtn;

    /**
     * Set only by the query callback and null until it runs; updateViews checks for null before
     * using it.
     */
    private AVObject productVo;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.purchase_simple_activity);

        productIV = (ImageView) findViewById(R.id.imageView_product);
        payBtn = (Button) findViewById(R.id.button_pay);

        loadProduct();

        payBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                readyPay();
            }
        });
    }

    private void loadProduct() {
        AVQuery<AVObject> query = new AVQuery<AVObject>("appproducts");
        query.whereEqualTo("type", "all");
        query.whereEqualTo("productId", "all");
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                // When several products match, only the first one returned is used.
                if (list != null && list.size() > 0) {
                    productVo = list.get(0);

                    updateViews();
                }
                else {
                    Toast.makeText(SimplePurchaseActivity.this, "暂无该产品", Toast.LENGTH_SHORT).show();
                    // finish is called from the callback, so the screen is on display until the
                    // query returns and only then closes when no product exists.
                    SimplePurchaseActivity.this.finish();
                }
            }
        });
    }

    private void updateViews() {
        if (productVo != null) {
            // With an image address, Picasso loads the image and shows the default drawable until
            // loading finishes; without one, the default drawable is set directly.
            if (productVo.getString("imageUrl") != null) {
                Picasso.with(SimplePurchaseActivity.this).load(productVo.getString("imageUrl")).placeholder(getResources().getDrawable(R.drawable.image_default)).into(productIV);
            }
            else {
                productIV.setImageDrawable(getResources().getDrawable(R.drawable.image_default));
            }
        }
    }

    private void readyPay() {
        // No payment happens here; the toast only tells the user to join a group and contact an
        // administrator.
        Toast.makeText(this, "请加群联系管理员购买", Toast.LENGTH_SHORT).show();
    }
}
