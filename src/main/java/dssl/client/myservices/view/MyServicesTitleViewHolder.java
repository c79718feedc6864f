/*
 * Holds the title row of the services list, binding one TextView in the constructor and setting
 * its text through setTitle.
 */
package dssl.client.myservices.view;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.R;

public class MyServicesTitleViewHolder extends RecyclerView.ViewHolder {


    /**
     * Resolved by id from the imported R class during ButterKnife.bind.
     */
    @BindView(R.id.title)
    TextView summaryItemTitle;

    public MyServicesTitleViewHolder(View itemView) {
        super(itemView);

        ButterKnife.bind(this, itemView);
    }

    public void setTitle(String title) {
        summaryItemTitle.setText(title);
    }

}
