/*
 * Binds a list of APack entries to store rows in a RecyclerView, sizing each row from the
 * RecyclerView's height and drawing a masked pack picture into it. onCreateViewHolder records the
 * parent height in itemHeight, and onBindViewHolder derives every size from it: header, image,
 * free label and progress overlay, with double width for packs highlighted as new or free.
 * Pictures come from bitmapForPackID, which tries an encrypted external file, then an internal
 * file, then a stored store image, and otherwise keeps a bundled blank picture. Labels and overlay
 * visibility follow each pack's ownership, purchase type and progress.
 */
package com.zalrilor.onehundredpicsquiz;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.felipecsl.gifimageview.library.GifImageView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

public class MyRecyclerViewAdapterFragment extends RecyclerView.Adapter<MyRecyclerViewAdapterFragment.MyViewHolder> {
    private static String TAG = "MyRecyclerViewAdapter";
    /**
     * Height of the parent RecyclerView as seen by the most recent onCreateViewHolder;
     * onBindViewHolder derives all row sizes from it, so binding relies on a holder having been
     * created first.
     */
    int itemHeight;
    /**
     * Replaced by the constructor with the caller's list itself, so later edits to that list show
     * up here once the RecyclerView is notified.
     */
    List<APack> data = Collections.emptyList();
    private LayoutInflater inflater;
    /**
     * Set through SetOnItemClickListener; MyViewHolder.onClick calls it only when it is non-null.
     */
    OnItemClickListener mItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Caches the row's views once per inflated layout so binding can resize and relabel them
     * without further lookups.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        int packId;
        RelativeLayout packItemLayout;
        RelativeLayout packStandardHeaderLayout;
        RelativeLayout packHighlightHeaderLayout;
        TextView packTitle;
        TextView packHighlightTitle;
        TextView packHighlightCaption;
        RelativeLayout packCoinsLayout;
        TextView packCoinsText;
        RelativeLayout packFreeLayout;
        TextView packFreeText;
        RelativeLayout packProgressLayout;
        RelativeLayout packProgressTextLayout;
        TextView packProgressText;
        GifImageView packImage;

        public MyViewHolder(View itemView) {
            super(itemView);
            this.packItemLayout = itemView.findViewById(R.id.packitemlayout);
            this.packStandardHeaderLayout = itemView.findViewById(R.id.packstandardtitlelayout);
            this.packHighlightHeaderLayout = itemView.findViewById(R.id.packhightlighttitlelayout);
            this.packTitle = itemView.findViewById(R.id.packtitle);
            this.packTitle.setTypeface(App.boldTF);
            this.packHighlightTitle = itemView.findViewById(R.id.packhighlighttitle);
            this.packHighlightTitle.setTypeface(App.boldTF);
            this.packHighlightCaption = itemView.findViewById(R.id.packhighlightcaption);
            this.packHighlightCaption.setTypeface(App.boldTF);
            this.packCoinsLayout = itemView.findViewById(R.id.coinlayout);
            this.packCoinsText = itemView.findViewById(R.id.cointext);
            this.packCoinsText.setTypeface(App.boldTF);
            this.packFreeLayout = itemView.findViewById(R.id.freelayout);
            this.packFreeText = itemView.findViewById(R.id.freetext);
            this.packFreeText.setTypeface(App.regularTF);
            this.packProgressLayout = itemView.findViewById(R.id.progresslayout);
            this.packProgressTextLayout = itemView.findViewById(R.id.progresstextlayout);
            this.packProgressText = itemView.findViewById(R.id.progresstext);
            this.packProgressText.setTypeface(App.boldTF);
            this.packImage = itemView.findViewById(R.id.packimage);
            // Row clicks go to the shared StoreFragment.myOnClickListener registered here.
            itemView.setOnClickListener(StoreFragment.myOnClickListener);
        }

        /**
         * Forwards a click to the adapter's listener with the holder's current adapter position,
         * and does nothing when no listener is set.
         */
        @Override // android.view.View.OnClickListener
        public void onClick(View v) {
            Log.d(MyRecyclerViewAdapterFragment.TAG, "onClick | MyRecyclerViewAdaptor");
            if (MyRecyclerViewAdapterFragment.this.mItemClickListener != null) {
                MyRecyclerViewAdapterFragment.this.mItemClickListener.onItemClick(v, getPosition());
            }
        }
    }

    /**
     * The inflater is built once from the given context and reused for every row.
     */
    public MyRecyclerViewAdapterFragment(Context context, List<APack> data) {
        this.inflater = LayoutInflater.from(context);
        this.data = data;
    }

    @Override // android.support.v7.widget.RecyclerView.Adapter
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Log.d(TAG, "onCreateViewHolder | Height: " + parent.getHeight());
        // If the parent has not been laid out yet its height is 0, which makes every derived size
        // in onBindViewHolder 0 as well.
        this.itemHeight = parent.getHeight();
        View view = this.inflater.inflate(R.layout.view_pack_item, parent, false);
        return new MyViewHolder(view);
    }

    @Override // android.support.v7.widget.RecyclerView.Adapter
    public void onBindViewHolder(MyViewHolder holder, int position) {
        Context context = holder.packImage.getContext();
        APack current = this.data.get(position);
        Log.d(TAG, "onBindViewHolder | Index: " + position + " | Item: " + current.packId + " | Title: " + current.packTitle);
        // The image area is square at 85% of the row height and the header takes the rest; for
        // itemHeight 200 that gives itemWidth 170 and headerHeight 30.
        int itemWidth = (int) (this.itemHeight * 0.85d);
        int headerHeight = this.itemHeight - itemWidth;
        if (current.highlightFree || current.highlightNew) {
            // Highlighted rows span two normal columns plus a 20 px gap, e.g. 170 becomes 360.
            itemWidth = (itemWidth * 2) + 20;
        }
        // The cast assumes the item layout's parent is a GridLayout; any other parent throws
        // ClassCastException here.
        GridLayout.LayoutParams itemLayoutparams = (GridLayout.LayoutParams) holder.packItemLayout.getLayoutParams();
        itemLayoutparams.width = itemWidth;
        holder.packItemLayout.setLayoutParams(itemLayoutparams);
        // Standard rows show the plain header above a square image pushed down by the header
        // height.
        if (!current.highlightFree && !current.highlightNew) {
            holder.packHighlightHeaderLayout.setVisibility(View.INVISIBLE);
            holder.packStandardHeaderLayout.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams titleLayoutparams = new RelativeLayout.LayoutParams(itemWidth, headerHeight);
            holder.packTitle.setLayoutParams(titleLayoutparams);
            holder.packTitle.setText(String.valueOf(current.packTitle));
            RelativeLayout.LayoutParams imgParams = new RelativeLayout.LayoutParams(itemWidth, itemWidth);
            imgParams.topMargin = headerHeight;
            holder.packImage.setLayoutParams(imgParams);
        } else {
            RelativeLayout.LayoutParams highlightHeaderLayoutparams = new RelativeLayout.LayoutParams(itemWidth, headerHeight);
            holder.packHighlightHeaderLayout.setLayoutParams(highlightHeaderLayoutparams);
            holder.packHighlightHeaderLayout.setVisibility(View.VISIBLE);
            holder.packStandardHeaderLayout.setVisibility(View.INVISIBLE);
            // The highlighted header is split in two halves: the title on the right half and the
            // caption on the left.
            RelativeLayout.LayoutParams titleLayoutparams = new RelativeLayout.LayoutParams(itemWidth / 2, headerHeight);
            titleLayoutparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            holder.packHighlightTitle.setLayoutParams(titleLayoutparams);
            holder.packHighlightTitle.setText(String.valueOf(current.packTitle));
            RelativeLayout.LayoutParams titleCaptionparams = new RelativeLayout.LayoutParams(itemWidth / 2, headerHeight);
            holder.packHighlightCaption.setLayoutParams(titleCaptionparams);
            if (current.highlightNew) {
                holder.packHighlightCaption.setText("NEW");
            }
            // This runs after the NEW check, so a pack flagged both new and free shows "FREE
            // TODAY".
            if (current.highlightFree) {
                holder.packHighlightCaption.setText("FREE TODAY");
            }
            // Highlighted images fill the whole row height with no top margin, so the header sits
            // over the picture.
            RelativeLayout.LayoutParams imgParams = new RelativeLayout.LayoutParams(itemWidth, this.itemHeight);
            holder.packImage.setLayoutParams(imgParams);
        }
        RelativeLayout.LayoutParams freeLayoutParams = new RelativeLayout.LayoutParams(itemWidth, headerHeight);
        freeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        holder.packFreeLayout.setLayoutParams(freeLayoutParams);
        // The progress strip is 1.5 header heights tall and ends 10 px above the row bottom; for
        // itemHeight 200 and header 30 it is 45 tall with top margin 200 - 45 - 10 = 145.
        RelativeLayout.LayoutParams progressLayoutParams = new RelativeLayout.LayoutParams(itemWidth, (int) (headerHeight * 1.5d));
        progressLayoutParams.topMargin = (this.itemHeight - ((int) (headerHeight * 1.5d))) - 10;
        holder.packProgressLayout.setLayoutParams(progressLayoutParams);
        RelativeLayout.LayoutParams progressTextLayoutParams = new RelativeLayout.LayoutParams((int) (headerHeight * 1.5d), (int) (headerHeight * 1.5d));
        progressTextLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        progressTextLayoutParams.rightMargin = 10;
        holder.packProgressTextLayout.setLayoutParams(progressTextLayoutParams);
        // Only the cases matched below change the free, coin and progress views; other
        // combinations, such as an owned pack with zero progress, keep whatever state the holder
        // was last given.
        if (current.owned == 0) {
            holder.packProgressLayout.setVisibility(View.INVISIBLE);
            if (current.purchaseType == 1) {
                holder.packCoinsText.setText(String.valueOf(current.coins));
                holder.packFreeLayout.setVisibility(View.INVISIBLE);
            } else if (current.purchaseType == 0 && !current.highlightFree) {
                holder.packFreeLayout.setVisibility(View.VISIBLE);
            }
        } else if (current.progress > 0) {
            holder.packTitle.setTextColor(Color.BLACK);
            holder.packStandardHeaderLayout.setBackgroundResource(R.drawable.view_pack_item_title_pip_frame);
            holder.packProgressText.setText(String.valueOf(current.progress));
            holder.packProgressLayout.setVisibility(View.VISIBLE);
            holder.packFreeLayout.setVisibility(View.INVISIBLE);
        }
        // Packs not yet downloaded are drawn at 70% opacity.
        holder.packItemLayout.setAlpha(current.downloaded ? 1.0f : 0.7f);
        Log.d(TAG, "onBindViewHolder | Load Pack Image for ID: " + current.packId);
        try {
            // This returns the blank picture when no pack file is found; if a decode yields null,
            // the next line throws and the catch below clears the image.
            Bitmap bitmap = bitmapForPackID(context, current.packId);
            int srcWidth = bitmap.getWidth();
            int srcHeight = bitmap.getHeight();
            float srcY0 = 0.0f;
            float srcY1 = bitmap.getHeight();
            if (current.highlightFree || current.highlightNew) {
                // Highlighted items are wider: crop the source vertically around its centre
                srcWidth = itemWidth;
                srcHeight = this.itemHeight;
                // Worked example: itemWidth 360, itemHeight 200 give a ratio of about 0.556; for a
                // 300x300 source, yTrim is 300 - 166.7 = 133.3, so rows 66 to 233 are used,
                // keeping a square source's aspect in the wide frame.
                float itemRatio = (float) srcHeight / srcWidth;
                float yTrim = bitmap.getHeight() - (bitmap.getHeight() * itemRatio);
                srcY0 = yTrim / 2.0f;
                srcY1 = bitmap.getHeight() - srcY0;
                Log.d(TAG, "Highlight | W: " + srcWidth + " | H: " + srcHeight + " | Ratio: " + itemRatio + " | Start: " + srcY0 + " | End: " + srcY1);
            }
            // Standard rows are drawn at the source bitmap's own size, while highlighted rows use
            // the item size; a zero size from an unlaid-out parent makes createBitmap throw, and
            // the catch handles it.
            Bitmap output = Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            float densityMultiplier = context.getResources().getDisplayMetrics().density;
            Paint paint = new Paint();
            Rect srcRect = new Rect(0, (int) srcY0, bitmap.getWidth(), (int) srcY1);
            Rect destRect = new Rect(0, 0, srcWidth, srcHeight);
            RectF rectF = new RectF(destRect);
            // Corner radius is 4 dp converted to pixels, e.g. 8 px at density 2.0.
            float radiusPixels = densityMultiplier * 4.0f;
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(-12434878);
            // The rounded rectangle is only a mask: after SRC_IN below, the bitmap is kept solely
            // where this shape was painted, so the paint colour itself does not show.
            canvas.drawRoundRect(rectF, radiusPixels, radiusPixels, paint);
            if (!current.highlightFree && !current.highlightNew) {
                // Square off the top corners of standard items
                canvas.drawRect(0.0f, 0.0f, srcWidth / 2, srcHeight / 2, paint);
                canvas.drawRect(srcWidth / 2, 0.0f, srcWidth, srcHeight / 2, paint);
            }
            // SRC_IN must be set after the mask is drawn; set earlier, the mask itself would be
            // clipped to the empty transparent canvas.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, srcRect, rectF, paint);
            holder.packImage.setImageBitmap(output);
        } catch (Exception e) {
            // No picture rather than the one a recycled row showed before
            holder.packImage.setImageDrawable(null);
        }
    }

    @Override // android.support.v7.widget.RecyclerView.Adapter
    public int getItemCount() {
        // The row count is the data list's size.
        return this.data.size();
    }

    @Override
    public long getItemId(int id) {
        // The item id is simply the position, so ids change when items move.
        return id;
    }

    /**
     * Replaces any earlier listener; passing null turns click forwarding off.
     */
    public void SetOnItemClickListener(OnItemClickListener mItemClickListener) {
        this.mItemClickListener = mItemClickListener;
    }

    private Bitmap bitmapForPackID(Context context, int packId) {
        Bitmap b = BitmapFactory.decodeResource(context.getResources(), R.drawable.store_pack_blankpic);
        File extPacksRootDir = context.getExternalFilesDir(null);
        File extPacksDir = new File(extPacksRootDir, "packs");
        File extPackDir = new File(extPacksDir, Integer.toString(packId));
        File packImgFile = new File(extPackDir, "pack@2x.png");
        Boolean isExternal = true;
        // When the external file is missing, the internal path replaces it and isExternal records
        // which one is held.
        if (!packImgFile.exists()) {
            File intPacksDir = context.getDir("packs", Context.MODE_PRIVATE);
            File intPackDir = new File(intPacksDir, Integer.toString(packId));
            packImgFile = new File(intPackDir, "pack@2x.png");
            isExternal = false;
        }
        // The stored store image is used only when neither pack file exists.
        File storePacksImageDir = context.getDir("packimages", Context.MODE_PRIVATE);
        File storePackImageFile = new File(storePacksImageDir, packId + ".png");
        if (packImgFile.exists()) {
            if (isExternal) {
                Log.d(TAG, "bitmapForPackID | File Exists: " + packImgFile.getAbsolutePath() + " | IsExternal: " + isExternal);
                try {
                    FileInputStream fis = new FileInputStream(packImgFile);
                    // Decrypts while streaming using the shared App.decipher; if anything throws,
                    // b keeps the blank picture, but a decode that returns null is passed back as
                    // null.
                    CipherInputStream cis = new CipherInputStream(fis, App.decipher);
                    b = BitmapFactory.decodeStream(new BufferedInputStream(cis));
                    cis.close();
                    fis.close();
                } catch (Exception e) {
                    Log.d("PackItem-setPackID", "PackID: " + packId);
                }
            } else if (packImgFile.exists()) {
                b = BitmapFactory.decodeFile(packImgFile.getPath());
            }
        } else if (storePackImageFile.exists()) {
            b = BitmapFactory.decodeFile(storePackImageFile.getPath());
        }
        return b;
    }

    /**
     * Same lookup order as bitmapForPackID but for pack.gif and <id>.gif, returning the raw file
     * bytes, decrypted for the external file.
     */
    private byte[] bytesForPackID(Context context, int packId) {
        byte[] fileContent = null;
        File extPacksRootDir = context.getExternalFilesDir(null);
        File extPacksDir = new File(extPacksRootDir, "packs");
        File extPackDir = new File(extPacksDir, Integer.toString(packId));
        File packImgFile = new File(extPackDir, "pack.gif");
        Boolean isExternal = true;
        if (!packImgFile.exists()) {
            File intPacksDir = context.getDir("packs", Context.MODE_PRIVATE);
            File intPackDir = new File(intPacksDir, Integer.toString(packId));
            packImgFile = new File(intPackDir, "pack.gif");
            isExternal = false;
        }
        File storePacksImageDir = context.getDir("packimages", Context.MODE_PRIVATE);
        File storePackImageFile = new File(storePacksImageDir, packId + ".gif");
        if (packImgFile.exists()) {
            if (isExternal) {
                try {
                    Crashlytics.log(Log.INFO, TAG, "Pack Image | Decrypt BM");
                    // The whole external file is decrypted in one doFinal call with App.key; any
                    // failure leaves fileContent null.
                    Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                    cipher.init(Cipher.DECRYPT_MODE, App.key);
                    FileInputStream fileInputStream = new FileInputStream(packImgFile);
                    // The buffer is sized from the file length cast to int, so the file must be
                    // under 2 GB.
                    byte[] output = new byte[(int) packImgFile.length()];
                    fileInputStream.read(output);
                    fileInputStream.close();
                    fileContent = cipher.doFinal(output);
                } catch (Exception e) {
                    Crashlytics.log(Log.INFO, "StoreActivity-setupGame", "Decrypt BM Error");
                }
            } else if (packImgFile.exists()) {
                try {
                    FileInputStream fileInputStream = new FileInputStream(packImgFile);
                    fileContent = new byte[(int) packImgFile.length()];
                    fileInputStream.read(fileContent);
                    fileInputStream.close();
                } catch (Exception e) {
                    Crashlytics.log(Log.INFO, TAG, "Get Image bytes error");
                }
            }
        } else if (storePackImageFile.exists()) {
            try {
                FileInputStream fileInputStream = new FileInputStream(storePackImageFile);
                fileContent = new byte[(int) storePackImageFile.length()];
                fileInputStream.read(fileContent);
                fileInputStream.close();
            } catch (Exception e) {
                Crashlytics.log(Log.INFO, TAG, "Get Image bytes error");
            }
        }
        // Null when no file exists or reading or decryption fails.
        return fileContent;
    }
}
