/*
 * The older price-template editor's canvas. It draws nothing of its own yet; the tools panel uses
 * it to change the price text of the template being edited and to redraw.
 */
package com.dormevex.tagcloud;

import android.content.Context;
import android.view.View;

class TemplateEditorView extends View {
    private final TemplateModel template;

    TemplateEditorView(Context context, TemplateModel template) {
        super(context);
        this.template = template;
    }

    void changePriceScale(float delta) {
        template.priceScale += delta;
        invalidate();
    }

    void setPriceColor(int argb) {
        template.priceColor = argb;
        invalidate();
    }
}
