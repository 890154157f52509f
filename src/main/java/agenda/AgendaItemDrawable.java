/*
 * Paints one agenda event cell onto a Canvas. draw() builds a spannable line from the cell's label
 * and notes, fills the cell background, draws a two-layer corner triangle, then lays the text out
 * in the remaining width. The corner and the notes separator follow the superclass's rightAligned
 * flag, and the colours come from the ThemeColors passed in. The Paint, TextPaint and Path objects
 * are static and shared by every instance, so each draw call sets their colour, size and path
 * again before use. Clipping and translation are wrapped in save and restore, which leaves the
 * caller's canvas state as it was.
 */
package agenda;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;

import app.core.ThemeColors;

public class AgendaItemDrawable extends EventCellRenderer {
    /**
     * Base text size in pixels. It also scales the icon size and the corner triangle.
     */
    public final float textSize;
	public final static Paint trianglePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final static Path trianglePath = new Path();
    public final static Path triangleOutlinePath = new Path();
	/**
	 * Shared across every instance, so draw sets its size and colour on each call before laying
	 * out text.
	 */
	public final static TextPaint textPaint = new TextPaint();
	/**
	 * Used to load the icon drawables and to summarize checklist notes.
	 */
	public final Context context;

	static {
		trianglePaint.setStyle(Paint.Style.FILL);
	}
	public AgendaItemDrawable(Context context, ThemeColors config, float textSize, boolean isRightAligning) {
		super(config, textSize, isRightAligning);
		this.textSize = textSize;
		this.context = context;
	}

    @Override
	public void draw(AgendaLayoutItem _item, Canvas canvas, int top) {
		// Leg length of the coloured triangle. With textSize 36 it is 12 px, and the outline
		// triangle beneath it is 14 px.
		int triangleLineWidth = (int) (textSize / 3f);
		final EventCell item = (EventCell) _item;
		// Bottom edge of the clip. It is the smaller of the cell's bottom and the top argument, so
		// nothing is painted below that limit.
		int maxView = Math.min(item.bottom, top);
		final TextPaint textPaint = AgendaItemDrawable.textPaint;
        textPaint.setTextSize(textSize);
		textPaint.setColor(item.color);
		// Icon side is seven ninths of the text size (28 px for textSize 36), so an icon fits
		// within a text line.
		int smallIconDimension = (int) ((textSize * 7f) / 9f);

		// Each indent is two non-breaking spaces. An ImageSpan icon later covers the first of the
		// pair, and the second leaves a gap before the next part.
		String reminderIndent = item.hasReminders ? "\u00a0\u00a0" : "";
		String readOnlyIndent = item.readOnly ? "\u00a0\u00a0" : "";
		String name = item.label == null ? "" : item.label;
		String notes = item.notes == null ? "" : item.notes;
		// Checklist-formatted notes are replaced by the summary that ChecklistText builds, so the
		// raw checklist text is not drawn.
		if (ChecklistText.isChecklist(notes)) {
			notes = ChecklistText.summarize(context, notes);
		}
        String locPrefix = "";
        String locToShow = notes;
        if (!notes.equals("")) {
            // A non-breaking space plus a backslash or slash, chosen by alignment, separates the
            // label from the notes. Empty notes add no separator.
            locPrefix = rightAligned ? "\240\\" : "\240/";
            locToShow = " " + notes;
        }
        final SpannableString text = new SpannableString(reminderIndent + readOnlyIndent + name + locPrefix + locToShow);

		// The alarm icon covers the first character of the reminder indent, at index 0.
		if (item.hasReminders) {
	        Drawable alarmIcon = context.getResources().getDrawable(config.alertIcon);
            alarmIcon.setBounds(0, 0, smallIconDimension, smallIconDimension);
            ImageSpan imageSpan = new ImageSpan(alarmIcon, ImageSpan.ALIGN_BASELINE);
            text.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (item.readOnly) {
	        Drawable lockIcon = context.getResources().getDrawable(config.lockIcon);
            lockIcon.setBounds(0, 0, smallIconDimension, smallIconDimension);
            ImageSpan imageSpan = new ImageSpan(lockIcon, ImageSpan.ALIGN_BASELINE);
            // The lock icon starts after the reminder indent. It sits at index 2 when both icons
            // show and at index 0 otherwise.
            text.setSpan(imageSpan, reminderIndent.length(), reminderIndent.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (!locPrefix.equals("")) {
            // Offset points past the separator. For label "Gym", notes "Bring towel" and no icons
            // it is 0+0+3+2 = 5, so " Bring towel" is drawn at 60% size while the separator keeps
            // full size.
            int offset = reminderIndent.length() + readOnlyIndent.length() + name.length() + locPrefix.length();
            text.setSpan(new RelativeSizeSpan(0.6f), offset, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
		// Saved so that restore at the end undoes the clip and translation. Everything drawn until
		// then is clipped to the cell, down to maxView.
		canvas.save();

		// Draw background
		canvas.clipRect(item.left, item.top, item.right, maxView);

		fillPaint.setColor(config.hourViewEventBackgroundColor);
		fillPaint.setAntiAlias(true);
		trianglePath.setFillType(Path.FillType.EVEN_ODD);
        canvas.drawRect(item.left, item.top, item.right, item.bottom, fillPaint);

        trianglePaint.setColor(config.thisMonthDayColor);
		trianglePaint.setAntiAlias(true);
        // The outline triangle is drawn first, in the theme colour and two pixels larger per leg.
        // The smaller triangle in the event colour is drawn over it and leaves a thin border along
        // the diagonal.
        triangleOutlinePath.reset();
        triangleOutlinePath.setFillType(Path.FillType.EVEN_ODD);
        // Right-aligned cells put the triangle in the top-right corner, and all others in the
        // top-left.
        if (rightAligned) {
            triangleOutlinePath.moveTo(item.right, item.top);
            triangleOutlinePath.lineTo(item.right - triangleLineWidth - 2, item.top);
            triangleOutlinePath.lineTo(item.right, item.top + triangleLineWidth + 2);
            triangleOutlinePath.lineTo(item.right, item.top);
        }
        else {
            triangleOutlinePath.moveTo(item.left, item.top);
            triangleOutlinePath.lineTo(item.left + triangleLineWidth + 2, item.top);
            triangleOutlinePath.lineTo(item.left, item.top + triangleLineWidth + 2);
            triangleOutlinePath.lineTo(item.left, item.top);
        }
        triangleOutlinePath.close();
        canvas.drawPath(triangleOutlinePath, trianglePaint);

        trianglePaint.setColor(item.color);
        trianglePaint.setAntiAlias(true);
        triangleOutlinePath.reset();
        triangleOutlinePath.setFillType(Path.FillType.EVEN_ODD);
        if (rightAligned) {
            triangleOutlinePath.moveTo(item.right, item.top);
            triangleOutlinePath.lineTo(item.right - triangleLineWidth, item.top);
            triangleOutlinePath.lineTo(item.right, item.top + triangleLineWidth);
            triangleOutlinePath.lineTo(item.right, item.top);
        }
        else {
            triangleOutlinePath.moveTo(item.left, item.top);
            triangleOutlinePath.lineTo(item.left + triangleLineWidth, item.top);
            triangleOutlinePath.lineTo(item.left, item.top + triangleLineWidth);
            triangleOutlinePath.lineTo(item.left, item.top);
        }
        triangleOutlinePath.close();
        canvas.drawPath(triangleOutlinePath, trianglePaint);

		// Draw text
		int pad = AgendaPainter.BASE_MARGIN;
		// Text width subtracts one and a half margins. If BASE_MARGIN were 8, a cell from left 0
		// to right 99 would give 100 - 12 = 88 px.
		int width = item.right - item.left + 1 - 3*pad/2;
		// When the cell is too narrow for any text, only the background and triangles are drawn.
		if (width > 0) {
			// A spacing multiplier of 0.8 packs wrapped lines closer than the font's default.
			// Lines that overflow the cell are cut off by the clip.
			final Layout layout = new StaticLayout(text, textPaint, width, Layout.Alignment.ALIGN_NORMAL, 0.8f, 0, false);
			// Text starts one margin in from the left edge and a sixth of a margin below the top.
			canvas.translate(item.left + pad, item.top + pad / 6);
			layout.draw(canvas);
		}
		canvas.restore();
	}
}
