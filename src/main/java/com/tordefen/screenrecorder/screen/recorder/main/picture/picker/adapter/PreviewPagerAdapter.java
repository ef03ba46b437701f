/*
 * Pages through a list of image paths for full-screen preview and builds one view per page
 * according to the file extension. JPG and PNG pages use a SubsamplingScaleImageView whose size
 * and zoom limits are worked out on a background thread and applied on the UI thread. GIF pages
 * show a still frame with a play button and animate only once played or when they are the selected
 * page. activeImage, activeControl and activePosition track the GIF that was started last, so
 * resumeActiveGif can stop it and restore its still frame. Any other extension gets an empty
 * ImageView.
 */
package com.tordefen.screenrecorder.screen.recorder.main.picture.picker.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.Glide;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.facebook.ads.R;
import com.tordefen.screenrecorder.editor.ImageLoader;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.widget.ZoomImageView;
import com.tordefen.screenrecorder.screen.recorder.utils.BitmapUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.DeviceUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.FileHelper;
import com.tordefen.screenrecorder.screen.recorder.utils.Resolution;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PreviewPagerAdapter extends PagerAdapter {
    /**
     * Index of the page whose GIF starts playing as soon as its page is built; resumeActiveGif
     * resets it to -1, so rebuilt pages stop autoplaying until setSelectedPosition is called
     * again.
     */
    private int selectedPosition;
    private List<String> paths = new ArrayList();
    private View.OnClickListener clickListener;
    /**
     * The GIF view and play button of the GIF started last, with its page index in activePosition;
     * both views are null when no GIF has been started or that page was destroyed.
     */
    private ImageView activeImage;
    private ImageView activeControl;
    private int activePosition;

    public PreviewPagerAdapter(List<String> paths) {
        this.paths = paths;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    private Object createPhotoView(ViewGroup container, String path) {
        Context context = container.getContext();
        // Paths that begin with http are parsed as a URI, and anything else becomes a file URI.
        final Uri uri = path.startsWith("http") ? Uri.parse(path) : Uri.fromFile(new File(path));
        final SubsamplingScaleImageView photoView = (SubsamplingScaleImageView) LayoutInflater.from(context).inflate(R.layout.durec_picture_preview_image_item, container, false);
        final String imagePath = path;
        // Measure and decode off the main thread, then hand the result to the view on the UI thread
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                // The fit scale is screen width divided by image width, for example 1080 / 540 =
                // 2.0; it is 0 when the bounds read finds no size.
                final float scale = PreviewPagerAdapter.this.calculateFitScale(context, imagePath);
                float[] size = PreviewPagerAdapter.this.calculateFitSize(context, imagePath);
                // The fitted size serves only to check that both dimensions are positive; nothing
                // is set on the view when the image can't be measured or decoded.
                if (size[0] > 0.0f && size[1] > 0.0f) {
                    final ImageSource imageSource = ImageSource.uri(uri);
                    int[] inSize = PreviewPagerAdapter.this.readImageSize(imagePath);
                    if (inSize[0] > 0 && inSize[1] > 0) {
                        imageSource.dimensions(inSize[0], inSize[1]);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // The preview bitmap is decoded subsampled, using the image's size against
                        // the screen size, rather than at full resolution.
                        options.inSampleSize = BitmapUtils.calculateInSampleSize(new Resolution(inSize[0], inSize[1]), DeviceUtils.getScreenWidth(context), DeviceUtils.getScreenHeight(context));
                        final Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
                        if (bitmap != null) {
                            ThreadUtils.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (photoView != null) {
                                        // Only an image narrower than the screen gets zoom limits:
                                        // with scale 2.0 the view can zoom between 1x and 2x.
                                        if (scale > 1.0f) {
                                            photoView.setMinimumScaleType(3);
                                            photoView.setMinScale(1.0f);
                                            photoView.setMaxScale(scale);
                                        }
                                        int orientation = FileHelper.getImageRotation(imagePath);
                                        photoView.setOrientation(orientation);
                                        photoView.setDoubleTapZoomScale(scale);
                                        // The URI source supplies the full image, and the
                                        // subsampled bitmap is passed as its preview.
                                        photoView.setImage(imageSource, ImageSource.bitmap(bitmap));
                                        // Once the image is ready it animates to the fit scale,
                                        // for example 2.0, centred on the image's origin.
                                        if (scale != 0.0f) {
                                            photoView.setOnImageEventListener(new SubsamplingScaleImageView.DefaultOnImageEventListener() {
                                                @Override
                                                public void onReady() {
                                                    photoView.animateScaleAndCenter(scale, new PointF(0.0f, 0.0f)).start();
                                                }
                                            });
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
            }
        });
        // The click listener field is read on each tap, so it can be set or replaced after the
        // page is built.
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PreviewPagerAdapter.this.clickListener != null) {
                    PreviewPagerAdapter.this.clickListener.onClick(v);
                }
            }
        });
        return photoView;
    }

    private Object createGifView(ViewGroup container, final String path, final int position) {
        final Context context = container.getContext();
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(-1, -1);
        FrameLayout root = new FrameLayout(context);
        root.setLayoutParams(params);
        FrameLayout.LayoutParams paramsModel = new FrameLayout.LayoutParams(-1, -1);
        final ZoomImageView gifView = new ZoomImageView(context);
        paramsModel.gravity = 17;
        gifView.setZoomType(ZoomImageView.ZoomType.FIT_CENTER);
        root.addView(gifView, paramsModel);
        final ImageView playView = new ImageView(context);
        playView.setImageResource(com.tordefen.screenrecorder.editor.R.drawable.durec_media_controller_play_selector);
        // Tapping play marks this page's GIF as the active one, hides the button and starts the
        // animated load.
        playView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreviewPagerAdapter.this.activePosition = position;
                PreviewPagerAdapter.this.setActiveViews(gifView, playView);
                playView.setVisibility(View.GONE);
                PreviewPagerAdapter.this.loadImage(context, gifView, path);
            }
        });
        FrameLayout.LayoutParams playParamsModel = new FrameLayout.LayoutParams(-2, -2);
        playParamsModel.gravity = 17;
        root.addView(playView, playParamsModel);
        // The selected GIF starts playing right away; others show a still frame with a play button
        if (this.paths.indexOf(path) == this.selectedPosition && path.toLowerCase().lastIndexOf(".gif") > 0) {
            this.activePosition = this.selectedPosition;
            setActiveViews(gifView, playView);
            playView.setVisibility(View.GONE);
            loadImage(context, gifView, path);
        } else {
            gifView.setImageDrawable(createDrawable(context, path));
            playView.setVisibility(View.VISIBLE);
        }
        gifView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PreviewPagerAdapter.this.clickListener != null) {
                    PreviewPagerAdapter.this.clickListener.onClick(v);
                }
            }
        });
        return root;
    }

    /**
     * The still frame serves as the placeholder for the GIF load, so the page doesn't go blank
     * while the animation loads.
     */
    private void loadImage(Context context, ImageView gifView, String path) {
        loadImageInto(context, path, createDrawable(context, path), gifView);
    }

    private void loadImageInto(final Context context, final String path, final Drawable placeholder, final ImageView gifView) {
        // The load is posted to the UI thread, so it can be started from any thread; when no
        // placeholder is given, the bundled picker placeholder is used.
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (placeholder != null) {
                    ImageLoader.with(context).asGif().load(path).placeholder(placeholder).diskCacheStrategy(DiskCacheStrategy.DATA).into(gifView);
                } else {
                    ImageLoader.with(context).asGif().load(path).placeholder(R.drawable.durec_picker_placeholder).diskCacheStrategy(DiskCacheStrategy.DATA).into(gifView);
                }
            }
        });
    }

    /**
     * Decodes the file at full size and sets the target density to the screen's dpi, so the frame
     * is scaled for the display.
     */
    private Drawable createDrawable(Context context, String path) {
        BitmapDrawable drawable = new BitmapDrawable(path);
        drawable.setTargetDensity(context.getResources().getDisplayMetrics().densityDpi);
        return drawable;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        String path = this.paths.get(position);
        // Only the text after the last dot is kept and lower-cased; for example, "/a/b.PNG" gives
        // "png".
        String ext = getFileExtension(path).toLowerCase();
        View view = null;
        // Each test asks whether ext occurs in the literal after its first character: "jpg" is
        // found at 1 and picks the photo view, while "jpeg" is found nowhere and falls through to
        // an empty ImageView.
        if (".jpg".lastIndexOf(ext) > 0 || ".png".lastIndexOf(ext) > 0) {
            view = (View) createPhotoView(container, path);
        } else if (".gif".lastIndexOf(ext) > 0) {
            view = (View) createGifView(container, path, position);
        }
        if (view == null) {
            view = new ImageView(container.getContext());
        }
        container.addView(view);
        return view;
    }

    private String getFileExtension(String imgPath) {
        try {
            // With no dot, lastIndexOf gives -1, so the substring starts at 0 and the whole path
            // comes back lower-cased.
            return imgPath.substring(imgPath.lastIndexOf(".") + 1, imgPath.length()).toLowerCase();
        } catch (IndexOutOfBoundsException e) {
            return "";
        }
    }

    private float calculateFitScale(Context context, String imgPath) {
        int[] size = readImageSize(imgPath);
        if (size[0] == 0 || size[1] == 0) {
            return 0.0f;
        }
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        return ((float) metrics.widthPixels) / ((float) size[0]);
    }

    private float[] calculateFitSize(Context context, String imgPath) {
        int[] size = readImageSize(imgPath);
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        if (size[0] == 0 || size[1] == 0) {
            return new float[]{0.0f, 0.0f};
        }
        int maxWidth = metrics.widthPixels;
        int maxHeight = metrics.heightPixels;
        // Takes the smaller of the two ratios so the image fits both ways: a 2160x1920 image on a
        // 1080x1920 screen gives min(0.5, 1.0) = 0.5, for a size of 1080x960.
        float scale = Math.min(((float) maxWidth) / ((float) size[0]), ((float) maxHeight) / ((float) size[1]));
        return new float[]{((float) size[0]) * scale, ((float) size[1]) * scale};
    }

    private int[] readImageSize(String imgPath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only decoding fills outWidth and outHeight without allocating pixel memory; each
        // photo page calls this three times.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imgPath, options);
        return new int[]{options.outWidth, options.outHeight};
    }

    @Override
    public int getCount() {
        return this.paths.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        View page = (View) object;
        // A GIF page is a FrameLayout whose first child is the zoom view, so the Glide request is
        // cleared on that child; photo pages are cleared directly.
        if (page instanceof FrameLayout && ((FrameLayout) page).getChildCount() > 0) {
            page = ((FrameLayout) page).getChildAt(0);
        }
        Glide.with(container.getContext()).clear(page);
        // Dropping the active references stops resumeActiveGif from acting on views of a destroyed
        // page.
        if (position == this.activePosition) {
            this.activeImage = null;
            this.activeControl = null;
        }
    }

    // POSITION_NONE: pages are always recreated on notifyDataSetChanged
    @Override
    public int getItemPosition(Object object) {
        return -2;
    }

    private void setActiveViews(ImageView img, ImageView control) {
        this.activeImage = img;
        this.activeControl = control;
    }

    public void resumeActiveGif(Context context) {
        // Acts only when a GIF was started and its play button is hidden, meaning it is animating;
        // it then stops the Glide load, shows the button and restores the still frame.
        if (this.activeImage != null && this.activeControl != null && this.activeControl.getVisibility() == View.GONE) {
            Glide.with(context).clear(this.activeImage);
            this.selectedPosition = -1;
            this.activeControl.setVisibility(View.VISIBLE);
            this.activeImage.setImageDrawable(createDrawable(this.activeImage.getContext(), this.paths.get(this.activePosition)));
        }
    }
}
