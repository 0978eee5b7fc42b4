package com.pelrorel.social_core_lib.adapters;


import com.pelrorel.resources.R;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrorel.social_core_lib.chatutils.ChatBoard;
import com.pelrorel.social_core_lib.chatutils.PublicGroupCategory;
import com.pelrorel.social_core_lib.config.ConfigManager;
import com.pelrorel.social_core_lib.utils.AppTypes;
import com.pelrorel.social_core_lib.utils.AppUtils;
import com.pelrorel.social_core_lib.utils.GlobalData;
import com.pelrorel.social_core_lib.utils.ImageUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

/**
 * Carousel of public group categories; the category with type 999 represents the user's own chats
 * and carries the unread badge.
 */
public class PublicGroupsAdapter extends RecyclerView.Adapter {
    private ArrayList<PublicGroupCategory> categories = new ArrayList<>();
    private LayoutInflater inflater;
    OnCategoryClickListener listener;

    PublicGroupCategory displayedCategory;

    /**
     * Badge left margins in dp, narrower as the count gains digits.
     */
    final int defaultMargin = 13;
    final int mediumMargin = 8;
    final int smallMargin = 4;

    class CategoryViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView title;
        RelativeLayout badgeWrap;
        TextView badgeCount;
        ImageView imageWrapper;
        ImageView frame;

        public CategoryViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.categoryImage);
            title = (TextView) itemView.findViewById(R.id.categoryName);
            badgeWrap = (RelativeLayout) itemView.findViewById(R.id.chatNumWrap);
            badgeCount = (TextView) itemView.findViewById(R.id.chatSessionsNum);
            imageWrapper = (ImageView) itemView.findViewById(R.id.categoryImageFrame);
            frame = (ImageView) itemView.findViewById(R.id.categoryFrame);

        }
    }

    public interface OnCategoryClickListener {
        void onCategoryClick(PublicGroupCategory category, View clickedView, int position);
    }

    public PublicGroupsAdapter(PublicGroupCategory allCategory, ArrayList<PublicGroupCategory> categories, LayoutInflater inflater, OnCategoryClickListener listener) {
        this.categories = categories;
        this.inflater = inflater;
        this.listener = listener;
        this.displayedCategory = allCategory;
    }

    public CategoryViewHolder createCategoryHolder(ViewGroup parent, int viewType) {
        return new CategoryViewHolder(inflater.inflate(R.layout.public_groups_carusel_item, parent, false));
    }

    public void bindCategory(CategoryViewHolder holder, int position) {
        final PublicGroupCategory category = categories.get(position);

        final int iconSize = AppUtils.dpToPx(82, inflater.getContext());

        holder.imageWrapper.setVisibility(View.GONE);
        holder.title.setTextColor(ContextCompat.getColor(inflater.getContext(), R.color.text_default_color));

        // The highlight applies only when the current selection is also the 999 category.
        if (category.getCategoryType() == displayedCategory.getCategoryType() && displayedCategory.getCategoryType() == 999) {
            holder.imageWrapper.setVisibility(View.VISIBLE);
            holder.title.setTextColor(ContextCompat.getColor(inflater.getContext(), R.color.red));
        } else {
            holder.imageWrapper.setVisibility(View.GONE);
            holder.title.setTextColor(ContextCompat.getColor(inflater.getContext(), R.color.text_default_color));
        }

        if (category.getCategoryType() == 999) {
            // For type 999, the user's display name is passed as the image source instead of a
            // category image URL.
            loadCategoryImage(inflater.getContext(), GlobalData.getInstance().getMySelf().getDisplayProfilePicture(false), holder.image, iconSize, null, true);
        } else {
            loadCategoryImage(inflater.getContext(), AppUtils.prefixWithMediaUrl(ConfigManager.getInstance().getConfig().getEndpoint("PUBLICGROUPSIMAGES") + "/hex/cat_" + category.getCategoryType() + ".png"), holder.image, iconSize, null, true);
        }

        if (category.getCategoryType() == 999 && getTotalChatCount() > 0) {
            holder.badgeWrap.setVisibility(View.VISIBLE);

            // Counts of 1000 or more are shown as "1k+" to fit the badge.
            if (getTotalChatCount() < 1000) {
                holder.badgeCount.setText(getTotalChatCount() + "");
            } else {
                holder.badgeCount.setText("1k+");
            }

            setBadgeMargin(getTotalChatCount(), holder.badgeCount, inflater);
        } else {
            holder.badgeWrap.setVisibility(View.GONE);
        }

        holder.title.setText(AppUtils.translate(inflater.getContext(), "pub_group_" + category.getCategoryType()).toUpperCase());

        // The full refresh runs before the callback so the highlight is redrawn; position is
        // captured at bind time and can be stale after a removal unless the rows are rebound.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                notifyDataSetChanged();
                listener.onCategoryClick(category, view, position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the category type, so types must be unique within the list.
        return categories.get(position).getCategoryType();
    }

    public void removeCategoryAt(int position) {
        if (position == RecyclerView.NO_POSITION || position >= categories.size()) return;

        categories.remove(position);
        notifyItemRemoved(position);
        // Every remaining row is rebound, so click listeners capture the shifted positions.
        notifyItemRangeChanged(0, getItemCount());
    }

    private void setBadgeMargin(int num, TextView badgeCount, LayoutInflater inflater) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) badgeCount.getLayoutParams();
        int margin = defaultMargin;
        // For example 5 gives 13 dp, 42 gives 8 dp and 150 gives 4 dp.
        if (num > 9 && num < 100)
            margin = mediumMargin;
        else if (num > 99)
            margin = smallMargin;
        params.leftMargin = AppUtils.dpToPx(margin, inflater.getContext());
    }

    // sums unread messages of all public group chats on the chat board
    private int getTotalChatCount() {
        // Only public group chats count, and zero counters are skipped.
        ChatBoard chatboard = GlobalData.getGlobal().getChatBoard();
        int totalChat = 0;
        for (int i = 0; i < chatboard.getItems().size(); i++) {
            if (chatboard.getItems().get(i).getPublicGroupId() != null && chatboard.getItems().get(i).getNewMessagesCounter() != 0) {
                totalChat += chatboard.getItems().get(i).getNewMessagesCounter();
            }
        }
        return totalChat;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindCategory((CategoryViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCategoryHolder (parent, viewType);
    }

    private void loadCategoryImage(final Context context, String imageUrls, final ImageView iv, int defaultSize, final View cover, final boolean isMaskApplied) {
        final String imageUrl = ImageUtils.buildImageUrl(imageUrls, defaultSize, 0, AppTypes.MaskType.NO_MASK, 0, 60, "jpg");

        // The final URL is the tag, so rebinding with the same image skips loading, and late
        // callbacks for an older URL are ignored by the checks below.
        if (iv.getTag() == null || !iv.getTag().equals(imageUrl)) {
            iv.setTag(imageUrl);

            ImageLoader.getInstance().loadImage(
                    imageUrl,
                    new ImageLoadingListener() {

                        @Override
                        public void onLoadingStarted(String s, View view) {
                            if (!iv.getTag().equals(imageUrl)) {
                                return;
                            }
                        }

                        @Override
                        public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {

                            if (!iv.getTag().equals(imageUrl)) {
                                return;
                            }

                            // On failure a masked placeholder replaces the image, but only when
                            // the mask flag is set.
                            if (isMaskApplied) {
                                Bitmap maskedPlaceholder =
                                        ImageUtils.createMaskedBitmap(
                                                context,
                                                AppUtils.resizeImage(AppUtils.getPlaceholderImage(), defaultSize, 1),
                                                R.drawable.mask_android,
                                                AppUtils.getViewSize(iv));
                                iv.setImageBitmap(maskedPlaceholder);
                            }

                            if (cover != null) {
                                cover.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onLoadingComplete(String s, View view, Bitmap loadedImage) {

                            if (!iv.getTag().equals(imageUrl)) {
                                return;
                            }

                            if (isMaskApplied) {
                                ImageUtils.setMaskedBitmap(context, iv, loadedImage, R.drawable.mask_android, defaultSize);

                                if (cover != null) {
                                    cover.setVisibility(View.GONE);
                                }

                            } else {
                                iv.setImageBitmap(loadedImage);

                                if (cover != null) {
                                    cover.setVisibility(View.GONE);
                                }
                            }
                        }

                        @Override
                        public void onLoadingCancelled(String s, View view) {
                            if (!iv.getTag().equals(imageUrl)) {
                                return;
                            }
                        }
                    });
            return;
        }
    }
}
