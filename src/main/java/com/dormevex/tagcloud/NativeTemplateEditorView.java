/*
 * Draws a template document onto an Android canvas and lets the user select, drag, resize and
 * pinch-zoom its elements. Each onDraw fits the page into the view with baseScale and multiplies
 * it by the pinch zoomFactor. It then clamps the pan and recomputes the screen origin before
 * drawDocument paints every visible element through drawElement and drawElementContent. Touch
 * handling divides screen deltas by viewScale to get document units, edits the selected element in
 * place and reports each edit through the Listener. Barcode, QR and embedded image bitmaps share
 * one LRU cache that setDocument empties, and renderBitmap reuses the same drawing path at scale 1
 * without editor overlays.
 */
package com.dormevex.tagcloud;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Base64;
import android.util.LruCache;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

class NativeTemplateEditorView extends View {
    /**
     * Callbacks run synchronously from touch handling, select and fitTextWidth; onDocumentChanged
     * fires on every drag or resize step, not only when the gesture ends.
     */
    interface Listener {
        void onDocumentChanged();

        void onSelectionChanged(CloudTemplateDocument.Element element);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Holds decoded images keyed by element id and generated symbols keyed by id, format and
     * value; with the default sizeOf each entry counts as one, so at most 32 bitmaps are kept
     * across both kinds.
     */
    private final LruCache<String, Bitmap> imageCache = new LruCache<>(32);
    /**
     * Scratch rectangles shared by every bitmap draw; both are overwritten right before each use.
     */
    private final Rect srcRect = new Rect();
    private final RectF dstRect = new RectF();
    private CloudTemplateDocument document;
    private Listener listener;
    private CloudTemplateDocument.Element selected;
    /**
     * Screen pixels per document unit that fit the whole page in the view; recomputed in every
     * onDraw from the current view size.
     */
    private float baseScale = 1f;
    /**
     * baseScale times zoomFactor; hit testing and touch deltas use the value from the last draw or
     * zoom step.
     */
    private float viewScale = 1f;
    /**
     * Screen position of the page's top-left corner: the centered position plus panX and panY.
     */
    private float originX;
    private float originY;
    /**
     * Offset in screen pixels from the centered page position, always passed through
     * clampViewportPan before use.
     */
    private float panX;
    private float panY;
    /**
     * Kept between 1 and 4 by zoomAround; empty-area panning only starts above 1.01.
     */
    private float zoomFactor = 1f;
    private final ScaleGestureDetector scaleDetector;
    private final int touchSlop;
    /**
     * Gesture flags, all reset on ACTION_UP or ACTION_CANCEL; once pinchOccurred is set, the rest
     * of that gesture only feeds the scale detector.
     */
    private boolean panning;
    private boolean dragging;
    private boolean pinchOccurred;
    private boolean resizing;
    /**
     * Guide positions in document units; NaN means no guide is drawn.
     */
    private float snapGuideX = Float.NaN;
    private float snapGuideY = Float.NaN;
    /**
     * downX and downY are the ACTION_DOWN point used for the touch-slop test, while lastX and
     * lastY hold the previous event for incremental deltas.
     */
    private float downX;
    private float downY;
    private float lastX;
    private float lastY;

    NativeTemplateEditorView(Context context) {
        super(context);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        setBackgroundColor(Color.rgb(245, 243, 238));
        selectionPaint.setStyle(Paint.Style.STROKE);
        selectionPaint.setStrokeWidth(dp(2));
        selectionPaint.setColor(0xff00c4eb);
        // The detector only reports scale steps, and zoomAround turns each one into a zoom that
        // keeps the document point under the fingers in place.
        scaleDetector = new ScaleGestureDetector(
                context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        zoomAround(
                                detector.getFocusX(),
                                detector.getFocusY(),
                                detector.getScaleFactor());
                        return true;
                    }
                });
        // Moves shorter than this distance from the ACTION_DOWN point are not treated as drags.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setContentDescription("模板画布；拖动元素编辑，双指缩放画布");
    }

    /**
     * Selection, zoom, pan, guides and gesture flags are reset because they describe the previous
     * document; the cache is cleared because its keys begin with element ids that a new document
     * can reuse. requestLayout is needed because onMeasure derives the height from the page aspect
     * ratio.
     */
    void setDocument(CloudTemplateDocument document) {
        this.document = document;
        selected = null;
        zoomFactor = 1f;
        panX = 0;
        panY = 0;
        snapGuideX = Float.NaN;
        snapGuideY = Float.NaN;
        panning = false;
        dragging = false;
        pinchOccurred = false;
        imageCache.evictAll();
        requestLayout();
        invalidate();
    }

    void setListener(Listener listener) {
        this.listener = listener;
    }

    CloudTemplateDocument.Element selected() {
        return selected;
    }

    /**
     * The listener is notified even when the same element or null is selected again, so a tap on
     * empty canvas always reports a cleared selection.
     */
    void select(CloudTemplateDocument.Element element) {
        selected = element;
        invalidate();
        if (listener != null) {
            listener.onSelectionChanged(element);
        }
    }

    /**
     * Measures every line at render scale 1, so widths are in document units, and sets the element
     * width to the widest line plus padding, at least 8 and at most the room left before the right
     * page edge. Example: fontSize 20 gives padding max(4, 2.4) = 4; a widest line of 50 gives 54,
     * cut to 30 if the element starts 30 units from the right edge.
     */
    void fitTextWidth(CloudTemplateDocument.Element element) {
        if (document == null || element == null || !element.isPlainText()) {
            return;
        }
        configureTextPaint(element, 1f);
        // The shared paint may still carry an hprice horizontal scale, and measurement must use
        // unscaled glyphs.
        paint.setTextScaleX(1f);
        float measuredWidth = 0f;
        // The limit of -1 keeps trailing empty lines, which measure as zero width.
        for (String line : element.displayText().split("\\n", -1)) {
            measuredWidth = Math.max(measuredWidth, paint.measureText(line));
        }
        float padding = Math.max(4f, element.fontSize() * 0.12f);
        float available = Math.max(8f, document.width - element.left());
        element.resizeWidthTo(Math.min(available, Math.max(8f, measuredWidth + padding)));
        invalidate();
        if (listener != null) {
            listener.onDocumentChanged();
        }
    }

    /**
     * Draws at scale 1 with origin 0,0 and no overlays, so the result is the page at document size
     * regardless of zoom, pan or selection; without a document a 1 by 1 bitmap is returned rather
     * than null.
     */
    Bitmap renderBitmap() {
        if (document == null) {
            return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }
        Bitmap bitmap = Bitmap.createBitmap(
                document.width,
                document.height,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawDocument(canvas, 1f, 0f, 0f, false);
        return bitmap;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height follows the page aspect ratio plus 20dp, with a ratio of 2.08 until a document
        // with positive height is set. Example: width 1080 and ratio 2.08 give about 519 px, plus
        // 40 px at density 2, so 559 before resolveSize applies the parent's limit; the 0.1 floor
        // keeps a tiny ratio from producing a huge height.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        float ratio = document == null || document.height <= 0
                ? 2.08f
                : (float) document.width / document.height;
        int height = Math.round(width / Math.max(0.1f, ratio) + dp(20));
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (document == null) {
            return;
        }
        // Fits the page inside 10dp padding on each side, using the tighter axis. Example: a 1000
        // by 500 view at density 2 leaves 960 by 460, so a 480 by 240 page gets min(2, 1.917) =
        // 1.917.
        float padding = dp(10);
        baseScale = Math.min(
                (getWidth() - padding * 2) / document.width,
                (getHeight() - padding * 2) / document.height);
        viewScale = baseScale * zoomFactor;
        // Pan and origin are redone on every draw because the view size, and with it baseScale,
        // can change between gestures.
        clampViewportPan();
        updateOrigin();
        drawDocument(canvas, viewScale, originX, originY, true);
    }

    private void drawDocument(Canvas canvas, float scale, float x0, float y0,
                              boolean includeEditorOverlays) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(parseColor(document.background(), Color.WHITE));
        canvas.drawRect(
                x0,
                y0,
                x0 + document.width * scale,
                y0 + document.height * scale,
                paint);
        // Clipping to the page cuts off parts of elements that reach past its edges; the guides
        // and selection frame are drawn after restore so they are never clipped.
        canvas.save();
        canvas.clipRect(
                x0,
                y0,
                x0 + document.width * scale,
                y0 + document.height * scale);

        for (CloudTemplateDocument.Element element : document.elements) {
            // Elements without a visible flag are drawn, and only an explicit false hides them.
            // List order is paint order, which hitTest mirrors by searching from the end.
            if (!element.json.optBoolean("visible", true)) {
                continue;
            }
            drawElement(canvas, element, scale, x0, y0);
        }
        canvas.restore();
        if (includeEditorOverlays && !Float.isNaN(snapGuideX)) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(1));
            paint.setColor(0xff00a9c7);
            canvas.drawLine(
                    x0 + snapGuideX * scale,
                    y0,
                    x0 + snapGuideX * scale,
                    y0 + document.height * scale,
                    paint);
        }
        if (includeEditorOverlays && !Float.isNaN(snapGuideY)) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(1));
            paint.setColor(0xff00a9c7);
            canvas.drawLine(
                    x0,
                    y0 + snapGuideY * scale,
                    x0 + document.width * scale,
                    y0 + snapGuideY * scale,
                    paint);
        }
        // The handle circle is 9dp, but ACTION_DOWN accepts touches within 28dp of the same corner
        // as a resize.
        if (includeEditorOverlays && selected != null) {
            RectF bounds = screenBounds(selected);
            canvas.drawRect(bounds, selectionPaint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xff00c4eb);
            canvas.drawCircle(bounds.right, bounds.bottom, dp(9), paint);
        }
    }

    private void drawElement(Canvas canvas, CloudTemplateDocument.Element element,
                             float scale, float x0, float y0) {
        // Workspace elements are never drawn, and hitTest skips them as well.
        float x = x0 + element.left() * scale;
        float y = y0 + element.top() * scale;
        float width = element.actualWidth() * scale;
        float height = element.actualHeight() * scale;
        if (element.isWorkspace()) {
            return;
        }
        // Rotation is in degrees about the element's center; restoreToCount undoes it together
        // with any save made while drawing content.
        int save = canvas.save();
        if (element.angle() != 0) {
            canvas.rotate(element.angle(), x + width / 2f, y + height / 2f);
        }
        drawElementContent(canvas, element, scale, x, y, width, height);
        canvas.restoreToCount(save);
    }

    private void drawElementContent(Canvas canvas, CloudTemplateDocument.Element element,
                                    float scale, float x, float y, float width, float height) {
        // Elements whose fill cannot be parsed are painted black.
        int fill = parseColor(element.fill(), Color.BLACK);
        String type = element.type();
        if ("rect".equals(type) || "circle".equals(type)) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(fill);
            if ("circle".equals(type)) {
                canvas.drawOval(new RectF(x, y, x + width, y + height), paint);
            } else {
                canvas.drawRect(x, y, x + width, y + height, paint);
            }
            return;
        }
        if ("line".equals(type)) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(1f, (float) element.json.optDouble("strokeWidth", 1)
                    * scale));
            paint.setColor(parseColor(
                    element.json.optString("stroke", element.fill()),
                    fill));
            canvas.drawLine(x, y, x + width, y + height, paint);
            return;
        }
        if ("barcode".equals(type)) {
            // A symbol encoded from the display text is preferred, then an embedded data image,
            // then a drawn placeholder.
            Bitmap bitmap = renderSymbol(element, BarcodeFormat.CODE_128);
            if (bitmap == null) {
                bitmap = decodeImage(element);
            }
            if (bitmap != null) {
                // Filtering is off so module edges stay hard when the bitmap is scaled to the
                // element box.
                paint.setFilterBitmap(false);
                srcRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
                dstRect.set(x, y, x + width, y + height);
                canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
                return;
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            canvas.drawRect(x, y, x + width, y + height, paint);
            paint.setColor(fill);
            // Placeholder when no bitmap is available: the width is split into 42 slots and a
            // fixed test on each slot index decides which get a bar 0.62 slot wide, so the pattern
            // is identical on every frame.
            float unit = width / 42f;
            for (int i = 0; i < 42; i++) {
                if (((i * 7 + i / 3) & 3) != 0) {
                    canvas.drawRect(x + i * unit, y, x + (i + 0.62f) * unit, y + height, paint);
                }
            }
            return;
        }
        if ("qrcode".equals(type)) {
            Bitmap bitmap = renderSymbol(element, BarcodeFormat.QR_CODE);
            if (bitmap == null) {
                bitmap = decodeImage(element);
            }
            if (bitmap != null) {
                paint.setFilterBitmap(false);
                srcRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
                dstRect.set(x, y, x + width, y + height);
                canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
                return;
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            canvas.drawRect(x, y, x + width, y + height, paint);
            paint.setColor(fill);
            // The QR placeholder is a 21 by 21 grid sized by the shorter side and anchored at the
            // top-left, filling cells that pass a fixed test on row and column.
            float unit = Math.min(width, height) / 21f;
            for (int row = 0; row < 21; row++) {
                for (int col = 0; col < 21; col++) {
                    if (((row * 13 + col * 7 + row * col) & 3) < 2) {
                        canvas.drawRect(
                                x + col * unit,
                                y + row * unit,
                                x + (col + 1) * unit,
                                y + (row + 1) * unit,
                                paint);
                    }
                }
            }
            return;
        }
        if ("image".equals(type)) {
            // Nothing is drawn when src is not a decodable data image.
            Bitmap bitmap = decodeImage(element);
            if (bitmap != null) {
                srcRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
                dstRect.set(x, y, x + width, y + height);
                canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
            }
            return;
        }
        if (element.isTextLike()) {
            paint.setStyle(Paint.Style.FILL);
            // Blank, "transparent" and fully transparent rgba values skip the background
            // rectangle.
            String backgroundColor = element.json.optString("backgroundColor", "");
            if (!backgroundColor.isBlank()
                    && !"transparent".equalsIgnoreCase(backgroundColor)
                    && !"rgba(0,0,0,0)".equalsIgnoreCase(backgroundColor)) {
                paint.setColor(parseColor(backgroundColor, Color.TRANSPARENT));
                canvas.drawRect(x, y, x + width, y + height, paint);
            }
            float textWidth = width;
            paint.setColor(fill);
            configureTextPaint(element, scale);
            float baseTextSize = paint.getTextSize();
            // hprice text stretches horizontally by scaleX over scaleY, so scaleX 2 and scaleY 1
            // give 2.0; scaleY is floored at 0.05 to avoid dividing by zero, and the result at
            // 0.1.
            paint.setTextScaleX("hprice".equals(type)
                    ? Math.max(0.1f, element.scaleX() / Math.max(0.05f, element.scaleY()))
                    : 1f);
            String text = element.displayText();
            String[] lines = text.split("\\n", -1);
            if ("hprice".equals(type)) {
                // The prefix and suffix join the hprice text, and the whole string is squeezed
                // horizontally to fit. Example: a measured 125 in a width of 100 multiplies the
                // current scale by 0.8.
                text = element.json.optString("prefix") + text + element.json.optString("suffix");
                float horizontalTextSize = paint.measureText(text);
                if (horizontalTextSize > textWidth && horizontalTextSize > 0) {
                    paint.setTextScaleX(
                            paint.getTextScaleX() * textWidth / horizontalTextSize);
                }
            } else {
                // Other text keeps its glyph proportions and shrinks its size until the widest
                // line fits. Example: size 30 with a widest line of 150 in width 100 becomes 20,
                // never below 1 at scale 1 or below 7dp when zoomed on screen.
                float widestLine = 0f;
                for (String line : lines) {
                    widestLine = Math.max(widestLine, paint.measureText(line));
                }
                if (widestLine > textWidth && widestLine > 0f) {
                    float minimumTextSize = scale <= 1f ? 1f : dp(7);
                    baseTextSize = Math.max(
                            minimumTextSize,
                            baseTextSize * textWidth / widestLine);
                    paint.setTextSize(baseTextSize);
                }
            }
            canvas.save();
            boolean priceText = "hprice".equals(type) || "vprice".equals(type);
            // The clip is at least the element height; ordinary text may extend to 1.2 times its
            // size, so a line taller than its box still shows.
            float clipHeight = priceText
                    ? Math.max(height, baseTextSize)
                    : Math.max(height, baseTextSize * 1.20f);
            canvas.clipRect(x, y, x + Math.max(width, 2f), y + clipHeight);
            String[] renderLines = text.split("\n", -1);
            float lineHeight = priceText ? baseTextSize : baseTextSize * 1.16f;
            // Price text is capped at 92 percent of the box height: a size of 60 in a box 50 high
            // becomes 46.
            if (priceText && baseTextSize > height * 0.92f && height > 1f) {
                baseTextSize = Math.max(1f, height * 0.92f);
                paint.setTextSize(baseTextSize);
                lineHeight = baseTextSize;
            }
            for (int i = 0; i < renderLines.length; i++) {
                String line = renderLines[i];
                float lineWidth = paint.measureText(line);
                float drawX;
                // Offsets are floored at 0, so a line wider than the box starts at its left edge
                // for every alignment.
                if ("center".equals(element.textAlign())) {
                    float centeredOffset = Math.max(0f, (textWidth - lineWidth) / 2f);
                    drawX = x + centeredOffset;
                } else if ("right".equals(element.textAlign())) {
                    float rightEdgeOffset = Math.max(0f, textWidth - lineWidth);
                    drawX = x + rightEdgeOffset;
                } else {
                    drawX = x;
                }
                // The baseline sits 0.88 of the size below the top, and later lines step by 1.16
                // times the size for ordinary text and by the size for price text.
                float baseline = y + baseTextSize * 0.88f + i * lineHeight;
                canvas.drawText(line, drawX, baseline, paint);
            }
            canvas.restore();
            // Reset because the paint is shared with every later element and with fitTextWidth.
            paint.setTextScaleX(1f);
        }
    }

    /**
     * Sets typeface, weight and size on the shared paint for the given render scale; price types
     * read fontWeight1 before fontWeight and use the condensed family. Bold is only applied when
     * the scaled size reaches 13, so size 20 drawn at scale 0.5 (10) appears regular, and subpixel
     * positioning turns on from 14.
     */
    private void configureTextPaint(CloudTemplateDocument.Element element, float renderScale) {
        String type = element.type();
        boolean sourceTemplatePrice = "hprice".equals(type) || "vprice".equals(type);
        String weight = sourceTemplatePrice
                ? element.json.optString("fontWeight1", element.json.optString("fontWeight", "normal"))
                : element.json.optString("fontWeight", "normal");
        float textSize = element.fontSize() * element.scaleY() * renderScale;
        boolean sourceTemplateBold = "bold".equalsIgnoreCase(weight)
                && textSize >= 13f;
        String fontFamily = sourceTemplatePrice
                ? "sans-serif-condensed"
                : "sans-serif";
        paint.setTypeface(Typeface.create(fontFamily, sourceTemplateBold
                ? Typeface.BOLD : Typeface.NORMAL));
        paint.setFakeBoldText(false);
        paint.setAntiAlias(true);
        paint.setSubpixelText(textSize >= 14f);
        float minimumTextSize = renderScale <= 1f ? 1f : dp(7);
        paint.setTextSize(Math.max(minimumTextSize, textSize));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are ignored until a draw has produced a positive viewScale.
        if (document == null || viewScale <= 0) {
            return false;
        }
        int action = event.getActionMasked();
        // A second finger turns the rest of the gesture into a pinch: panning and resizing stop
        // and the parent is told not to intercept.
        if (action == MotionEvent.ACTION_POINTER_DOWN) {
            pinchOccurred = true;
            panning = false;
            resizing = false;
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
        // The detector sees every event, including those before a pinch, so it can track all
        // pointers.
        scaleDetector.onTouchEvent(event);
        // After a pinch only UP and CANCEL reach the switch, where the gesture state is reset.
        if (pinchOccurred
                && action != MotionEvent.ACTION_UP
                && action != MotionEvent.ACTION_CANCEL) {
            return true;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                panning = false;
                dragging = false;
                downX = x;
                downY = y;
                // A touch within 28dp of the selected element's bottom-right corner keeps the
                // selection and starts a resize.
                if (selected != null) {
                    RectF bounds = screenBounds(selected);
                    resizing = distance(x, y, bounds.right, bounds.bottom) <= dp(28);
                }
                if (!resizing) {
                    // Any other touch selects the topmost element under it or clears the
                    // selection; on empty canvas panning starts only when zoomed in, otherwise the
                    // parent is still allowed to intercept.
                    CloudTemplateDocument.Element hit = hitTest(x, y);
                    select(hit);
                    if (hit == null) {
                        panning = zoomFactor > 1.01f;
                        lastX = x;
                        lastY = y;
                        if (panning && getParent() != null) {
                            getParent().requestDisallowInterceptTouchEvent(true);
                        }
                        return true;
                    }
                }
                lastX = x;
                lastY = y;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                // Moves inside the slop circle are ignored; once it is left, dragging stays true
                // so later small moves apply directly.
                if (!dragging && distance(x, y, downX, downY) < touchSlop) {
                    return true;
                }
                dragging = true;
                // Panning works in screen pixels and needs no conversion to document units.
                if (panning) {
                    panX += x - lastX;
                    panY += y - lastY;
                    lastX = x;
                    lastY = y;
                    clampViewportPan();
                    updateOrigin();
                    invalidate();
                    return true;
                }
                if (selected == null) {
                    return false;
                }
                // Screen deltas become document units: 10 px at viewScale 2 moves the element 5
                // units.
                float dx = (x - lastX) / viewScale;
                float dy = (y - lastY) / viewScale;
                if (resizing) {
                    snapGuideX = Float.NaN;
                    snapGuideY = Float.NaN;
                    // Width and height never drop below 8 document units.
                    selected.resizeTo(Math.max(8f, selected.actualWidth() + dx),
                            Math.max(8f, selected.actualHeight() + dy));
                } else {
                    // The move is clamped so the element stays inside the page; when the element
                    // is larger than the page, clamp returns its minimum and the element sits at
                    // 0.
                    selected.moveTo(
                            clamp(selected.left() + dx, 0f,
                                    document.width - selected.actualWidth()),
                            clamp(selected.top() + dy, 0f,
                                    document.height - selected.actualHeight()));
                    // Snapping uses 8 screen pixels expressed in document units, 4 units at
                    // viewScale 2. centerX is the left edge that centers the element, while the
                    // guide is drawn at the page midline. Example: page width 480 and element
                    // width 80 give centerX 200, so a left edge of 203 snaps to 200.
                    float threshold = 8f / Math.max(0.01f, viewScale);
                    float centerX = Math.max(0f,
                            (document.width - selected.actualWidth()) / 2f);
                    float centerY = Math.max(0f,
                            (document.height - selected.actualHeight()) / 2f);
                    snapGuideX = Math.abs(selected.left() - centerX) <= threshold
                            ? document.width / 2f : Float.NaN;
                    snapGuideY = Math.abs(selected.top() - centerY) <= threshold
                            ? document.height / 2f : Float.NaN;
                    if (!Float.isNaN(snapGuideX) || !Float.isNaN(snapGuideY)) {
                        selected.moveTo(
                                Float.isNaN(snapGuideX) ? selected.left() : centerX,
                                Float.isNaN(snapGuideY) ? selected.top() : centerY);
                    }
                }
                lastX = x;
                lastY = y;
                invalidate();
                if (listener != null) {
                    listener.onDocumentChanged();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // performClick runs for taps and drags alike but not for gestures that included a
                // pinch.
                boolean wasPinching = pinchOccurred;
                resizing = false;
                panning = false;
                dragging = false;
                pinchOccurred = false;
                snapGuideX = Float.NaN;
                snapGuideY = Float.NaN;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                invalidate();
                if (!wasPinching) {
                    performClick();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    /**
     * Searches from the last element, which is painted on top, using unrotated screen bounds from
     * the current origin and scale. Hidden elements aren't drawn, so they can't be hit either.
     */
    private CloudTemplateDocument.Element hitTest(float x, float y) {
        for (int i = document.elements.size() - 1; i >= 0; i--) {
            CloudTemplateDocument.Element element = document.elements.get(i);
            if (!element.isWorkspace() && element.json.optBoolean("visible", true)
                    && screenBounds(element).contains(x, y)) {
                return element;
            }
        }
        return null;
    }

    /**
     * Returns a new rectangle on each call from the current origin and viewScale.
     */
    private RectF screenBounds(CloudTemplateDocument.Element element) {
        float left = originX + element.left() * viewScale;
        float top = originY + element.top() * viewScale;
        return new RectF(left, top,
                left + element.actualWidth() * viewScale,
                top + element.actualHeight() * viewScale);
    }

    /**
     * Converts the focus point to document coordinates at the old scale and applies the clamped
     * zoom. It then solves for the pan that puts that document point back under the focus, since
     * originX is the centered left plus panX. Example: a point at document x 100 stays under the
     * fingers when the scale goes from 2 to 3, unless clampViewportPan then has to move the page.
     */
    private void zoomAround(float focusX, float focusY, float factor) {
        if (document == null || baseScale <= 0 || viewScale <= 0) {
            return;
        }
        float documentFocusX = (focusX - originX) / viewScale;
        float documentFocusY = (focusY - originY) / viewScale;
        zoomFactor = clamp(zoomFactor * factor, 1f, 4f);
        viewScale = baseScale * zoomFactor;
        float contentWidth = document.width * viewScale;
        float contentHeight = document.height * viewScale;
        panX = focusX - documentFocusX * viewScale - (getWidth() - contentWidth) / 2f;
        panY = focusY - documentFocusY * viewScale - (getHeight() - contentHeight) / 2f;
        clampViewportPan();
        updateOrigin();
        invalidate();
    }

    private void updateOrigin() {
        if (document == null) {
            return;
        }
        originX = (getWidth() - document.width * viewScale) / 2f + panX;
        originY = (getHeight() - document.height * viewScale) / 2f + panY;
    }

    /**
     * Keeps at least 40dp of the page inside the view on each axis: the page's right edge stays
     * 40dp right of the view's left edge, and its left edge stays 40dp left of the view's right
     * edge. Example: view width 1000, content 1500 and margin 80 give baseLeft -250 and a panX
     * range of -1170 to 1170.
     */
    private void clampViewportPan() {
        if (document == null || viewScale <= 0) {
            return;
        }
        float visibleMargin = dp(40);
        float contentWidth = document.width * viewScale;
        float contentHeight = document.height * viewScale;
        float baseLeft = (getWidth() - contentWidth) / 2f;
        float baseTop = (getHeight() - contentHeight) / 2f;
        float minPanX = visibleMargin - baseLeft - contentWidth;
        float maxPanX = getWidth() - visibleMargin - baseLeft;
        float minPanY = visibleMargin - baseTop - contentHeight;
        float maxPanY = getHeight() - visibleMargin - baseTop;
        panX = clamp(panX, minPanX, maxPanX);
        panY = clamp(panY, minPanY, maxPanY);
    }

    /**
     * The cache key is the element id and its source, so a new source decodes a new bitmap and
     * older entries age out of the LRU.
     */
    private Bitmap decodeImage(CloudTemplateDocument.Element element) {
        String source = element.json.optString("src");
        String key = element.id() + '#' + source;
        Bitmap cached = imageCache.get(key);
        if (cached != null && !cached.isRecycled()) {
            return cached;
        }
        int comma = source.indexOf(',');
        // Only data:image URIs containing a comma are read, and the text after the first comma is
        // decoded as Base64. Failed decodes return null and are not cached, so they are tried
        // again on every draw.
        if (!source.startsWith("data:image") || comma < 0) {
            return null;
        }
        try {
            byte[] bytes = Base64.decode(source.substring(comma + 1), Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bitmap != null) {
                imageCache.put(key, bitmap);
            }
            return bitmap;
        } catch (Exception ignored) {
            return null;
        }
    }

    private Bitmap renderSymbol(CloudTemplateDocument.Element element,
                                BarcodeFormat format) {
        String value = element.displayText();
        if (value == null || value.isBlank()) {
            return null;
        }
        // The key includes the value, so editing the text encodes a new bitmap and older entries
        // age out of the LRU.
        String key = element.id() + '#' + format.name() + '#' + value;
        Bitmap cached = imageCache.get(key);
        if (cached != null && !cached.isRecycled()) {
            return cached;
        }
        try {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            if (format == BarcodeFormat.QR_CODE) {
                // QR codes get no margin so the code fills its box; CODE_128 uses the writer's
                // default margin.
                hints.put(EncodeHintType.MARGIN, 0);
            }
            // The encode size is the element's size in document units, rounded and at least 1.
            BitMatrix matrix = new MultiFormatWriter().encode(
                    value,
                    format,
                    Math.max(1, Math.round(element.actualWidth())),
                    Math.max(1, Math.round(element.actualHeight())),
                    hints);
            int width = matrix.getWidth();
            int height = matrix.getHeight();
            int[] pixels = new int[width * height];
            // Fills a row-major pixel array, black for set modules and white otherwise.
            for (int y = 0; y < height; y++) {
                int offset = y * width;
                for (int x = 0; x < width; x++) {
                    pixels[offset + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            imageCache.put(key, bitmap);
            return bitmap;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * "rgb(r, g, b)" is parsed by hand, so "rgb(255, 0, 0)" yields pure red; everything else goes
     * to Color.parseColor. Any failure returns the fallback, including null, "rgba(...)" and
     * malformed parts.
     */
    private int parseColor(String value, int fallback) {
        try {
            if (value.startsWith("rgb(")) {
                String[] parts = value.substring(4, value.length() - 1).split(",");
                return Color.rgb(
                        Integer.parseInt(parts[0].trim()),
                        Integer.parseInt(parts[1].trim()),
                        Integer.parseInt(parts[2].trim()));
            }
            return Color.parseColor(value);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Converts density-independent units to pixels: dp(10) is 20 px at density 2.
     */
    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    /**
     * When max is below min the result is min.
     */
    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    private static float distance(float x1, float y1, float x2, float y2) {
        float dx = x1 - x2;
        float dy = y1 - y2;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }
}
