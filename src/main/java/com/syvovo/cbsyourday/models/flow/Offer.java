/*
 * Models a promotional offer tile in the flow: the constructor copies title, content, link and
 * thumbnail from JSON, generatePreview inflates the tile and caches its views in the tag, and
 * setPreviewValues binds the image, title and a deal-of-the-day badge. The badge flag is false
 * unless setDealOfTheDay is called before binding.
 */
package com.syvovo.cbsyourday.models.flow;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvovo.cbsyourday.R;
import com.syvovo.cbsyourday.network.Flow;
import com.syvovo.cbsyourday.utils.JSONHelper;
import com.syvovo.cbsyourday.utils.SystemUtils;
import com.syvovo.cbsyourday.widgets.ResizableImageView;

import org.json.JSONObject;

public class Offer extends FlowItem {

    private static class ViewHolder {
        private ResizableImageView imageView;
        private TextView titleView;
        private ImageView dealOfTheDay;
    }

    private String title;
    private String content;
    private String itemUrl;
    private String thumbnailUrl;

    /**
     * Defaults to false; only setDealOfTheDay changes it.
     */
    private boolean isDealOfTheDay;

    public Offer(JSONObject jsonObject){
        super();
        title = JSONHelper.getString(jsonObject, "title");
        content = JSONHelper.getString(jsonObject, "content");
        itemUrl = JSONHelper.getString(jsonObject, "link");
        thumbnailUrl = JSONHelper.getString(jsonObject, "thumbnail");
    }

    public void setDealOfTheDay(boolean isDealOfTheDay) {
        this.isDealOfTheDay = isDealOfTheDay;
    }

    @Override
    public View generatePreview(LayoutInflater inflater, ViewGroup parent){
        View view = inflater.inflate(R.layout.flow_offer, parent, false);
        ViewHolder viewHolder = new ViewHolder();
        // The image view in the flow_offer layout must be a ResizableImageView, or this cast
        // fails.
        viewHolder.imageView = (ResizableImageView)view.findViewById(R.id.imageview_flow_offer);
        viewHolder.dealOfTheDay = (ImageView)view.findViewById(R.id.imageview_offer_deal);
        viewHolder.titleView = (TextView)view.findViewById(R.id.textview_flow_offer_title);

        view.setTag(viewHolder);
        return view;
    }

    @Override
    public void setPreviewValues(View view){
        // Expects the holder stored in the tag by generatePreview.
        ViewHolder viewHolder = (ViewHolder)view.getTag();
        SystemUtils.loadImageIntoImageView(view.getContext(), thumbnailUrl, viewHolder.imageView);

        // Visibility is set on every bind in both directions, so a recycled tile never keeps
        // another offer's badge.
        viewHolder.dealOfTheDay.setVisibility(isDealOfTheDay ? View.VISIBLE : View.GONE);

        viewHolder.titleView.setText(title);
    }

    public String getTitle(){
        return title;
    }

    public String getContent(){
        return content;
    }

    public String getItemUrl() {
        return itemUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    @Override
    public Flow.FlowType getFlowType() {
        return Flow.FlowType.OFFER;
    }
}
