/*
 * Renders a sketch with libGDX: a background grid, the stored lines with their endings, a
 * temporary red path, translucent polygon triangles, and scene2d labels for line text. Every
 * public method that draws shapes begins and ends the ShapeRenderer itself, so callers must not
 * have it already begun. Icons for special lines go through a SpriteBatch that drawSpecial opens
 * and closes per line. Colors, widths, dash and arrow styles come from each line's Meta, looked up
 * in the meta list, and lines without a Meta are skipped.
 */
package de.brirazo.leica.sketchlibrary.libgdx;

import android.content.Context;
import android.graphics.PointF;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer.ShapeType;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;

import de.brirazo.leica.sketchlibrary.R;
import de.brirazo.leica.sketchlibrary.classes.JQuery;
import de.brirazo.leica.sketchlibrary.classes.SerializablePath;
import de.brirazo.leica.sketchlibrary.database.Line;
import de.brirazo.leica.sketchlibrary.database.Meta;
import de.brirazo.leica.sketchlibrary.fragments.GridFragment;

import java.util.ArrayList;
import java.util.List;

import static java.lang.Math.atan2;
import static java.lang.Math.cbrt;
import static java.lang.Math.cos;
import static java.lang.Math.sin;

/**
 * Only static helpers and no fields; every value comes in as a parameter, and scale multiplies
 * most widths, radii and offsets.
 */
public class NewDrawingFunctions {

    /**
     * Covers the area from top to bottom, plus a 160-unit margin on each side, with a light-gray
     * grid of 19-unit spacing and bands 3*scale wide. The start is also shifted by the
     * coordinate's remainder modulo 19 and by a further -11; for top.x = 100 that gives 100 - 160
     * + 5 - 11 = -66.
     */
    public static void drawGrid (ShapeRenderer shapeRenderer, PointF top, PointF bottom, float scale) {
        shapeRenderer.begin(ShapeType.Filled);
        shapeRenderer.setColor(Color.LIGHT_GRAY);
        PointF start = new PointF(top.x-160f + top.x%19.0f-11.0f, top.y-160f + top.y%19.0f-11.0f);
        PointF end = new PointF(bottom.x+160f + bottom.x%19.0f, bottom.y+160f + bottom.y%19.0f);
        PointF start_const = new PointF(start.x, start.y);
        // Whole 19-unit steps; the loops run count + 1 times so that both edges get a mark.
        int x_cnt = (int) ((end.x - start.x) / 19.0f);
        int y_cnt = (int) ((end.y-start.y) / 19.0f);

        // The first branch draws full horizontal lines and then full vertical lines from the fixed
        // start corner. The other branch places a dot at each crossing and resets x after each
        // row.
        if (!"".equals("wuerth")) {
            for (int i = 0; i <= y_cnt; i++) {
                shapeRenderer.rectLine(start_const.x, start.y, end.x, start.y, 3 * scale);
                start.y+=19.0f;
            }
            for (int i = 0; i <= x_cnt; i++) {
                shapeRenderer.rectLine(start.x, start_const.y, start.x, end.y, 3 * scale);
                start.x+=19.0f;
            }
        }
        else {
            for (int i = 0; i <= y_cnt; i++) {
                start.y+=19.0f;
                for (int ii = 0; ii <= x_cnt; ii++) {
                    shapeRenderer.circle(start.x, start.y, 3 * scale);
                    start.x+=19.0f;
                }
                start.x = start_const.x;
            }
        }
        shapeRenderer.end();
    }

    /**
     * Draws every non-special line in one filled ShapeRenderer pass. Special lines get their
     * markers in a second pass after the ShapeRenderer has ended, because drawSpecial begins its
     * own SpriteBatch. Nothing is drawn while the grid has no touch listener.
     */
    public static void drawLines (ShapeRenderer shapeRenderer, GridFragment grid,
                                  SpriteBatch batch, TextureRegion area, TextureRegion volume, TextureRegion angle,
                                  TextureRegion sketch, BitmapFont font, float scale) {
        if (grid.touchListener == null) {
            return;
        }
        shapeRenderer.begin(ShapeType.Filled);
        // Iterates over copies of the grid's lists, so the loops work on a fixed snapshot.
        ArrayList<Line> lines = new ArrayList<>(grid.lines);
        ArrayList<Meta> metas = new ArrayList<>(grid.metas);
        List<Integer> connected = new ArrayList<>();
        if (grid.touchListener.connectedLines != null) {
            for (Line line1 : grid.touchListener.connectedLines) {
                connected.add(line1._id);
            }
        }
        for (Line line : lines) {
            Meta currentMeta = line.getMeta(metas);
            if (currentMeta == null) {
                continue;
            }
            if (currentMeta.isSpecial()) {
                continue;
            }
            // Meta width 0 to 5 maps to a stroke factor of 0.5 to 3 in steps of 0.5; for example,
            // width 3 gives 2. Any other width keeps 1.
            float noStroke = 1f;
            switch (currentMeta.width) {
                case 0:
                    noStroke = 0.5f;
                    break;
                case 1:
                    noStroke = 1f;
                    break;
                case 2:
                    noStroke = 1.5f;
                    break;
                case 3:
                    noStroke = 2f;
                    break;
                case 4:
                    noStroke = 2.5f;
                    break;
                case 5:
                    noStroke = 3f;
                    break;
            }
            float startX = line.startX;
            float startY = line.startY;
            float endX = line.endX;
            float endY = line.endY;
            // Styles other than 0 move the end that carries an arrowhead 23*scale toward the other
            // end, so the band does not run through the arrow tip. Style 1 trims the start, style
            // 2 the end, and style 3 both. slope points from end to start, so subtracting its
            // cosine and sine moves start inward, while adding them moves end inward.
            if (currentMeta.style != 0) {
                double slope = atan2(line.startY - line.endY, line.startX - line.endX);
                double cOS = cos(slope);
                double sIN = sin(slope);

                if (currentMeta.style != 2) {
                    startX = (float) (startX - ((23f * scale) * cOS));
                    startY = (float) (startY - ((23f * scale) * sIN));
                }
                if (currentMeta.style != 1) {
                    endX = (float) (endX - -((23f * scale) * cOS));
                    endY = (float) (endY - -((23f * scale) * sIN));
                }
            }
            // A selected or connected line becomes a solid red band 8*scale*noStroke wide, with
            // the red drawn over the white at the same width. Its endings keep the line's own
            // style.
            if (line == grid.touchListener.getSelectedLine() || connected.contains(line._id)) {
                shapeRenderer.setColor(Color.WHITE);
                shapeRenderer.rectLine(startX, startY, endX, endY, 8 * scale * noStroke);
                shapeRenderer.setColor(Color.RED);
                shapeRenderer.rectLine(startX, startY, endX, endY, 8 * scale * noStroke);
                drawLineEndings(shapeRenderer, line, currentMeta, scale * noStroke);
            } else {
                drawLine(shapeRenderer, currentMeta, startX, startY, endX, endY, scale * noStroke);
                drawLineEndings(shapeRenderer, line, currentMeta, scale * noStroke);
            }
        }
        shapeRenderer.end();
        for (Line line : lines) {
            Meta currentMeta = line.getMeta(metas);
            if (currentMeta == null) continue;
            if (currentMeta.isSpecial()) {
                drawSpecial(batch, area, volume, angle, font, line, currentMeta, false, scale);
            }
        }
    }

    /**
     * Draws the in-progress path as opaque red segments, then its circles {x, y, radius} in red at
     * alpha 0.3. Segments grow with the cube root of the scaled radius; for example, radius 8 at
     * scale 1 gives 12 * 2 = 24.
     */
    public static void drawTempPath (ShapeRenderer shapeRenderer, SerializablePath tempPath, float scale) {
        shapeRenderer.begin(ShapeType.Filled);
        shapeRenderer.setColor(Color.RED);
        for (Line line : tempPath.getPoints()) {
            shapeRenderer.rectLine(line.startX, line.startY, line.endX, line.endY, 8 * scale);
        }
        shapeRenderer.setColor(1,0,0,0.3f);
        ArrayList<float[]> circles = new ArrayList<>(tempPath.getCircles());
        for (float[] circle : circles) {
            shapeRenderer.circle(circle[0], circle[1], circle[2]*scale, (int) (12 * (float) cbrt(circle[2]*scale)));
        }
        shapeRenderer.end();

    }

    /**
     * Only when distance is not -1, draws an icon at the line's end point, truncated to ints. The
     * length's suffix picks area for ², volume for ³ and angle for °, and any other suffix draws
     * nothing. The icon is scaled to scale/3, rotated 90 degrees about its bottom-left corner, and
     * moved right by half its scaled width and down by a third of half its region height.
     */
    private static void drawSpecial (SpriteBatch batch, TextureRegion area, TextureRegion volume, TextureRegion angle,
                                     BitmapFont font, Line line, Meta currentMeta, boolean export, float scale) {
        // Get end point of line to draw at
        int x = (int) line.endX;
        int y = (int) line.endY;

        batch.begin();

        if (currentMeta.distance != -1.0f) {
            if (currentMeta.length.endsWith("²")) {
                batch.draw(area,
                        x+(area.getRegionWidth()/2)*scale/3f,
                        y-(area.getRegionHeight()/2)/3f,
                        0,
                        0,
                        area.getRegionWidth(),
                        area.getRegionHeight(),
                        (1f*scale)/3f,
                        (1f*scale)/3f,
                        90,
                        false);
            } else if (currentMeta.length.endsWith("³")) {
                batch.draw(volume,
                        x+(volume.getRegionWidth()/2)*scale/3f,
                        y-(volume.getRegionHeight()/2)/3f,
                        0,
                        0,
                        volume.getRegionWidth(),
                        volume.getRegionHeight(),
                        (1f*scale)/3f,
                        (1f*scale)/3f,
                        90,
                        false);
            } else if (currentMeta.length.endsWith("°")) {
                batch.draw(angle,
                        x+(angle.getRegionWidth()/2)*scale/3f,
                        y-(angle.getRegionHeight()/2)/3f,
                        0,
                        0,
                        angle.getRegionWidth(),
                        angle.getRegionHeight(),
                        (1f*scale)/3f,
                        (1f*scale)/3f,
                        90,
                        false);
            }
        }
        batch.end();
    }

    /**
     * Draws a white band 8*scale wide first, then the colored core on top of it. Meta color is an
     * Android ARGB int: only red, blue, green, yellow and white map to libGDX colors, and any
     * other value, including 0, ends in the default branch and yields black.
     */
    private static void drawLine (ShapeRenderer shapeRenderer, Meta currentMeta, float startX,
                                 float startY, float endX, float endY, float scale) {
        shapeRenderer.setColor(Color.WHITE);
        shapeRenderer.rectLine(startX, startY, endX, endY, 8 * scale);
        Color set_color;
        switch (currentMeta.color) {
            case android.graphics.Color.RED:
                set_color = Color.RED;
                break;
            case android.graphics.Color.BLUE:
                set_color = Color.BLUE;
                break;
            case android.graphics.Color.GREEN:
                set_color = Color.GREEN;
                break;
            case android.graphics.Color.YELLOW:
                set_color = Color.YELLOW;
                break;
            case android.graphics.Color.WHITE:
                set_color = Color.WHITE;
                break;
            default:
                if ("".equals("wuerth")) {
                    set_color = Color.RED;
                    break;
                }
                set_color = Color.BLACK;
        }
        shapeRenderer.setColor(set_color);
        // Manually edited lines and lines with distance 0 get a dashed core with 13*scale dashes.
        // Any other line gets a solid core 4*scale wide.
        if (!"".equals("wuerth") && (currentMeta.manuallyEdited != 0 || currentMeta.distance == 0)) {
            drawDashedLine(shapeRenderer, new Vector2(startX, startY), new Vector2(endX, endY), set_color, 13 * scale, scale);
        } else {
            if (!"".equals("wuerth")) {
                shapeRenderer.rectLine(startX, startY, endX, endY, 4 * scale);
            } else {
                drawDashedLine(shapeRenderer, new Vector2(startX, startY), new Vector2(endX, endY), set_color, 7 * scale, scale);
            }
        }
    }

    /**
     * Walks from start to end: (x, y) is the unit direction times l, each dash is 5*scale wide,
     * and the next dash begins l/interval further on. With len 130, l 13 and interval 0.67, the
     * bound is 10*0.67-1 = 5.7, which gives six dashes over about 116.4 units; the last rectLine
     * then covers the remaining 13.6. start is moved in place. For zero length the bound is -1, so
     * only the zero-length final piece is drawn.
     */
    private static void drawDashedLine (ShapeRenderer shapeRenderer, Vector2 start, Vector2 end, Color color, float l, float scale) {
        Vector2 diff=new Vector2(end.x-start.x,end.y-start.y);
        float len=end.dst(start);
        float x=diff.x/len*l;
        float y=diff.y/len*l;
        // l is the dash length, interval the drawn share of each dash period
        float count;
        float interval;
        if ("".equals("wuerth")) {
            interval = 0.5f;
        } else {
            interval = 0.67f;
        }
        shapeRenderer.setColor(color);

        Vector2 dst = new Vector2();
        for (count=0;count<=((len/l)*interval)-1;count++) {
            dst.x = start.x+x;
            dst.y = start.y+y;
            shapeRenderer.rectLine(start.x, start.y, dst.x, dst.y, 5 * scale);
            start.x+=x/interval;
            start.y+=y/interval;
        }
        shapeRenderer.rectLine(start.x, start.y, end.x, end.y, 5 * scale);
    }

    /**
     * An end without an arrow gets a circle of radius 6*scale. An arrowhead has its tip on the end
     * point and reaches h = 28*scale back along the line, with a base w = 23*scale wide. sp2/sp3
     * and ep2/ep3 are the base corners, set ±w/2 perpendicular to the line. Style 1 puts the arrow
     * at the start, 2 at the end and 3 at both; any other style gives two circles.
     */
    private static void drawLineEndings (ShapeRenderer shapeRenderer, Line line, Meta currentMeta, float scale) {
        double h = 28.0 * scale;
        double w = 23.0 * scale;
        double slope = atan2(line.startY - line.endY, line.startX - line.endX);
        double cOS = cos(slope);
        double sIN = sin(slope);
        PointF sp1 = new PointF(line.startX, line.startY);
        PointF sp2 = new PointF((float) (line.startX + (-h * cOS - w / 2 * sIN)), (float) (line.startY + (-h * sIN + w / 2 * cOS)));
        PointF sp3 = new PointF((float) (line.startX + (-h * cOS + w / 2 * sIN)), (float) (line.startY - (w / 2 * cOS + h * sIN)));
        PointF ep1 = new PointF(line.endX, line.endY);
        PointF ep2 = new PointF((float) (line.endX + (h * cOS - w / 2 * sIN)), (float) (line.endY + (h * sIN + w / 2 * cOS)));
        PointF ep3 = new PointF((float) (line.endX + (h * cOS + w / 2 * sIN)), (float) (line.endY - (w / 2 * cOS - h * sIN)));
        // Color 0 is drawn red here. Other values map as in drawLine, with unknown ones becoming
        // black.
        if (currentMeta.color != 0) {
            Color set_color;
            switch (currentMeta.color) {
                case android.graphics.Color.RED:
                    set_color = Color.RED;
                    break;
                case android.graphics.Color.BLUE:
                    set_color = Color.BLUE;
                    break;
                case android.graphics.Color.GREEN:
                    set_color = Color.GREEN;
                    break;
                case android.graphics.Color.YELLOW:
                    set_color = Color.YELLOW;
                    break;
                case android.graphics.Color.WHITE:
                    set_color = Color.WHITE;
                    break;
                default:
                    set_color = Color.BLACK;
            }
            shapeRenderer.setColor(set_color);
        } else {
            if (!"".equals("wuerth")) {
                shapeRenderer.setColor(Color.RED);
            } else {
                shapeRenderer.setColor(Color.BLACK);
            }
        }
        switch (currentMeta.style) {
            default:
                // The circle gets 12 times the cube root of its radius in segments, which is 21 at
                // scale 1 (12 * 1.817, truncated).
                shapeRenderer.circle(line.endX, line.endY, 6 * scale, (int) (12 * (float) cbrt(6 * scale)));
                shapeRenderer.circle(line.startX, line.startY, 6 * scale, (int) (12 * (float) cbrt(6 * scale)));
                break;
            case 1:
                shapeRenderer.triangle(sp1.x, sp1.y, sp2.x, sp2.y, sp3.x, sp3.y);
                shapeRenderer.circle(line.endX, line.endY, 6 * scale, (int) (12 * (float) cbrt(6 * scale)));
                break;
            case 2:
                shapeRenderer.triangle(ep1.x, ep1.y, ep2.x, ep2.y, ep3.x, ep3.y);
                shapeRenderer.circle(line.startX, line.startY, 6 * scale, (int) (12 * (float) cbrt(6 * scale)));
                break;
            case 3:
                shapeRenderer.triangle(ep1.x, ep1.y, ep2.x, ep2.y, ep3.x, ep3.y);
                shapeRenderer.triangle(sp1.x, sp1.y, sp2.x, sp2.y, sp3.x, sp3.y);
                break;
        }
    }

    /**
     * Rebuilds all stage actors on each call. Every line with a Meta gets length and gradient text
     * on the first anchor and the name on the second, both rotated by the angle held in slot 2 of
     * getCenters' result.
     */
    public static void drawLineText (Stage stage, Skin skin, Context context, ArrayList<Line> lines,
                                     ArrayList<Meta> metas, TextureRegion area, TextureRegion volume, TextureRegion angle,
                                     boolean forExport, float scale) {
        stage.clear();
        Object context_lock = "";

        synchronized (context_lock) {
            for (Line currentLine : lines) {
                Meta currentMeta = currentLine.getMeta(metas);
                if (currentMeta == null) continue;

                Object[] ancs = currentLine.getCenters(scale);

                // The localized line name, forced to end in one space, followed by digits forms a
                // pattern. A Meta name matching it is hidden on screen and shown only when
                // exporting.
                String name = context.getString(R.string.line_name);
                if (!name.endsWith(" ")) {
                    name += " ";
                }

                String printAbove = "";
                String printBelow = "";
                float a = (float) ancs[2];
                if (currentMeta.name != null)
                    if (!currentMeta.name.isEmpty() && (!currentMeta.name.trim().matches(name + "\\d+") || forExport))
                        printBelow = currentMeta.name;
                if (currentMeta.length != null)
                    if (!currentMeta.length.trim().isEmpty())
                        printAbove = currentMeta.length;
                if (currentMeta.gradient != null)
                    if (!currentMeta.gradient.trim().isEmpty()) {
                        if (!printAbove.isEmpty()) {
                            printAbove += " " + currentMeta.gradient;
                        } else {
                            printAbove = currentMeta.gradient;
                        }
                    }
                // Special lines show their description when distance is -1 and their length
                // otherwise, unrotated and anchored at the end point. For the ², ³ and ° icons, y
                // is reduced by half the icon height times scale/2.4; for other specials with a
                // distance, y is raised by 48*scale.
                if (currentMeta.isSpecial()) {
                    // Overwrite printAbove
                    if (currentMeta.distance == -1.0f) {
                        printAbove = currentMeta.description;
                    } else {
                        printAbove = currentMeta.length;
                    }
                    // Set Rotation to zero
                    a = 0;
                    // Move by height of special to "reach end point of line";
                    ancs[0] = currentLine.getEndPoint();
                    if (currentMeta.length.endsWith("²")) {
                        ((PointF) ancs[0]).y = ((PointF) ancs[0]).y - (area.getRegionHeight() / 2) * scale / 2.4f;
                    } else if (currentMeta.length.endsWith("³")) {
                        ((PointF) ancs[0]).y = ((PointF) ancs[0]).y - (volume.getRegionHeight() / 2) * scale / 2.4f;
                    } else if (currentMeta.length.endsWith("°")) {
                        ((PointF) ancs[0]).y = ((PointF) ancs[0]).y - (angle.getRegionHeight() / 2) * scale / 2.4f;
                    } else if (currentMeta.distance != -1.0f) {
                        ((PointF) ancs[0]).y = ((PointF) ancs[0]).y + 48f * scale;
                    }
                }
                // Wraps the label in a Container so it can be transformed: scaled by 0.2*scale
                // with y negated, tinted white at 0.8 alpha, and rotated by the negated angle in
                // degrees.
                if (!printAbove.isEmpty()) {
                    PointF center = (PointF) ancs[0];
                    Label label = new Label(printAbove, skin);
                    Container wrapper = new Container<>(label);
                    wrapper.setColor(new Color(1f, 1f, 1f, 0.8f));
                    wrapper.setTransform(true);
                    wrapper.setScale(0.2f * scale, -0.2f * scale);
                    wrapper.setPosition(center.x, center.y);
                    wrapper.setRotation((float) -Math.toDegrees(a));
                    stage.addActor(wrapper);
                    // Save width of text in rect
                    if (currentMeta.distance == -1.0f) {
                        int wra_width = (int) ((label.getWidth()) * (wrapper.getScaleX()));
                        int wra_height = (int) ((label.getHeight()) * (wrapper.getScaleX()));
                        JQuery.e("TEXT WIDTH: " + label.getWidth() + " width: " + wra_width);
                        if ((currentMeta.getSizeOfText().x != wra_width) || (currentMeta.getSizeOfText().y != wra_height)) {
                            currentMeta.setSizeOfText(wra_width, wra_height);
                            currentMeta.updateRecord(context);
                            JQuery.v("setting text size: " + currentMeta.getRectOfText(currentLine, 1f));
                        }
                    }
                }
                if (!printBelow.isEmpty()) {
                    PointF center = (PointF) ancs[1];
                    Label label = new Label(printBelow, skin);
                    Container wrapper = new Container<>(label);
                    wrapper.setClip(true);
                    wrapper.setColor(new Color(1f, 1f, 1f, 0.8f));
                    wrapper.setTransform(true);
                    wrapper.setScale(0.2f * scale, -0.2f * scale);
                    wrapper.setPosition(center.x, center.y);
                    wrapper.setRotation((float) -Math.toDegrees(a));
                    stage.addActor(wrapper);
                }
            }
        }
    }

    /**
     * Fills the triangles in slot 2 of computed at alpha 0.3 and does nothing when computed is
     * null. Each list is read as flat vertex triples, and a trailing one or two vertices that do
     * not complete a triangle are not drawn.
     */
    public static void drawPolygons (ShapeRenderer shapeRenderer, ArrayList[] computed, float scale) {
        if (computed != null) {
            ArrayList<List<Vector2>> triangles = (ArrayList<List<Vector2>>) computed[2];
            shapeRenderer.begin(ShapeType.Filled);
            if ("".equals("wuerth")) {
                shapeRenderer.setColor(0.47843137f, 0.47843137f, 0.47843137f, 0.3f);
            } else {
                shapeRenderer.setColor(1, 0, 0, 0.3f);
            }
            for (List<Vector2> triangle : triangles) {
                int i = 0;
                float[] p = new float[6];
                for (Vector2 v2 : triangle) {
                    p[i++] = v2.x;
                    p[i++] = v2.y;
                    if (i == 6) {
                        shapeRenderer.triangle(p[0], p[1], p[2], p[3], p[4], p[5]);
                        i = 0;
                    }
                }
            }
            shapeRenderer.end();
        }
    }
}
