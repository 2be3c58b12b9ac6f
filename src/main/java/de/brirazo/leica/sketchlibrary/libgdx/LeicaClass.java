/*
 * Renders a sketch with libGDX, drawing either a snapping grid or a background image and then the
 * lines, polygons, temporary path and stage labels through NewDrawingFunctions each frame.
 * Gestures become camera pans, pinch zooms and double-tap zooms, or are forwarded as touch events
 * to the grid fragment's touch listener. The fragment is the shared source of lines, metas,
 * polygons, the sketch and scale mode, while create builds the camera, tween manager and stage
 * that render then uses. Thumbnails and exports are requested from outside but finish inside
 * render over later frames, and a loupe texture copied from the framebuffer follows the finger
 * while a path is drawn.
 */
package de.brirazo.leica.sketchlibrary.libgdx;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenEquations;
import aurelienribon.tweenengine.TweenManager;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.ScreenUtils;

import de.brirazo.leica.sketchlibrary.R;
import de.brirazo.leica.sketchlibrary.classes.ExportManager;
import de.brirazo.leica.sketchlibrary.classes.JQuery;
import de.brirazo.leica.sketchlibrary.database.Line;
import de.brirazo.leica.sketchlibrary.database.Sketch;
import de.brirazo.leica.sketchlibrary.fragments.GridFragment;

import java.util.ArrayList;

/**
 * Callers must let create run before anything touches camera, exportManager or tweenManager, since
 * init is what builds them.
 */
public class LeicaClass extends ApplicationAdapter {
	public  OrthographicCamera              camera;
	private Texture                         backgroundTexture;
	/**
	 * This flag and createThumbnail2 form a two-frame handshake: makeThumbnail sets this one, the
	 * next render sets createThumbnail2, and only the render after that saves the thumbnail, so at
	 * least one full frame is drawn after the request.
	 */
	private volatile boolean                createThumbnail       = false;
	private volatile boolean                createThumbnail2;
	/**
	 * Set while an export capture is scheduled, so render does not post another delayed capture
	 * every frame during the 500 ms wait.
	 */
	private boolean                         waitingForExport      = false;
	private boolean                         created               = false;
	private Vector3                         oldPosition;
	private float                           oldZoom;
	private Sketch                          thumbSketch;
	/**
	 * Scale passed to every drawing call. It stays 1 unless setBitmap finds an image larger than
	 * the screen.
	 */
	private float                           scale                 = 1f;
	
	private static float                    ZOOM_SIZE             = 100;
	private ShapeRenderer                   shapeRenderer;
	private SpriteBatch                     spriteBatch;
	public  BitmapFont                      font;
	private Stage                           stage;
	private Skin                            skin;
	private TweenManager                    tweenManager;
	
	private Texture                         currentZoomTexture;
	/**
	 * Screen coordinates of the finger during a touch or drag. It feeds the loupe and is cleared
	 * to null when a drawing gesture ends in panStop.
	 */
	private PointF                          lastTouchPosition;
	
	public boolean                          firstResize           = true;
	public GridFragment                     grid;
	private SharedPreferences               sharedPreferences;
	
	private TextureRegion                   special_flaeche, special_area, special_sketch, special_winkel;
	
	private ExportManager                   exportManager;
	/**
	 * Tile currently being captured. A null value means no export is running, which is what
	 * hasCreatedExport reports.
	 */
	private volatile ExportManager.Part     currentExportPart;
	
	/**
	 * GRIDFRAGMENT
	 * 
	 * @param gridFragment
	 */
	public LeicaClass(GridFragment gridFragment) {
		this.grid = gridFragment;
		// Preferences are read on every frame in drawLines to decide whether areas are colorized.
		this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(gridFragment.getContext());
	}
	
	/**
	 * CREATE
	 */
	@Override
	public void create() {
		// Everything is built here rather than in the constructor because GL objects such as
		// textures need the context that exists once create is called.
		init();
	}
	
	/**
	 * INIT
	 */
	private void init() {
		this.exportManager = new ExportManager();
		this.camera = new OrthographicCamera();
		// The true flag makes y grow downward, matching screen and Android coordinates; this is
		// why the font is flipped later in init.
		this.camera.setToOrtho(true, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
		/** get zoom stuff **/
		Sketch sk = getSketch();
		// A zero zoom means the sketch has no saved camera state, so a fixed default zoom is used;
		// the position starts at the origin either way.
		if(sk.zoom != 0) {
			this.camera.zoom = (float)sk.zoom;
			this.camera.position.set(0, 0, 0);
		} else {
			this.camera.zoom = 0.3117f;
			this.camera.position.set(0, 0, 0);
		}
		JQuery.e("camera position start of " + getSketch()._id + " : " + camera.position + " zomm: " + camera.zoom);
		/** mananager **/
		this.tweenManager = new TweenManager();
		// Registers the accessor that the tweens in this class drive through types 2 (given an x/y
		// target) and 3 (given one zoom value).
		Tween.registerAccessor(OrthographicCamera.class, new CameraAccessor());
		/** stage **/
		this.stage = new Stage();
		// The stage shares the world camera, so labels pan and zoom with the lines.
		this.stage.getViewport().setCamera(this.camera);
		/** hud skin **/
		this.skin = new Skin();
		/** renderer **/
		this.shapeRenderer = new ShapeRenderer();
		this.spriteBatch = new SpriteBatch();
		this.spriteBatch.enableBlending();
		
		Texture alpha = JQuery.textureFromBitmap(BitmapFactory.decodeResource(grid.getResources(), R.drawable.white_transparency));
		this.skin.add("background", alpha);
		
		// A missing or broken font file only loses the label style; the error is logged and setup
		// continues.
		try {
			Label.LabelStyle labelStyle = new Label.LabelStyle();
			labelStyle.font = new BitmapFont(Gdx.files.internal("arial-72.fnt"));
			labelStyle.fontColor = Color.BLACK;
			labelStyle.background = this.skin.getDrawable("background");
			this.skin.add("default", labelStyle);
			// held by the skin too, so that disposing the skin releases the font's texture
			this.skin.add("default", labelStyle.font);
		} catch(GdxRuntimeException e) {
			JQuery.e(e);
		}
		
		this.special_area = new TextureRegion(new Texture(Gdx.files.internal("special_area.png")));
		this.special_flaeche = new TextureRegion(new Texture(Gdx.files.internal("special_flaeche.png")));
		this.special_sketch = new TextureRegion(new Texture(Gdx.files.internal("special_sketch.png")));
		this.special_winkel = new TextureRegion(new Texture(Gdx.files.internal("special_winkel.png")));
		
		this.font = new BitmapFont();
		this.font.setColor(Color.BLACK);
		// The negative y scale flips glyphs so they read upright under the y-down camera.
		this.font.getData().setScale(1f, -1f);
		
		// Arguments are half tap square size 20 px, tap count interval 0.4 s, long press duration
		// 0.4 s and max fling delay 0.15 s.
		Gdx.input.setInputProcessor(new GestureDetector(20, 0.4f, 0.4f, 0.15f, new MyGestureListener()));
		
		Gdx.graphics.setContinuousRendering(true);
		Gdx.graphics.requestRendering();
		
		// Set before updateData, because updateData does nothing while this is false.
		this.created = true;
		
		updateData();
	}
	
	/**
	 * DISPOSE
	 */
	@Override
	public void dispose() {
		super.dispose();
		JQuery.e("DISPOSSSSSE");
		
		this.shapeRenderer.dispose();
		this.spriteBatch.dispose();
		if(this.backgroundTexture != null) {
			this.backgroundTexture.dispose();
		}
		
		// The four regions own their textures, so each texture is disposed through its region.
		this.special_area.getTexture().dispose();
		this.special_flaeche.getTexture().dispose();
		this.special_winkel.getTexture().dispose();
		this.special_sketch.getTexture().dispose();
		this.font.dispose();
		// Disposing the skin also releases the background texture and the label font added to it
		// in init.
		this.skin.dispose();
		this.stage.dispose();
	}
	
	/**
	 * PAUSE
	 */
	@Override
	public void pause() {
	}
	
	/**
	 * RESIZE
	 */
	@Override
	public void resize(int w, int h) {
		JQuery.d("RESIZE: " + w + " H: " + h + " gW: " + Gdx.graphics.getWidth() + " gH: " + Gdx.graphics.getHeight() + " FIRST RESIZE: " + this.firstResize);
	}
	
	/**
	 * RENDER
	 */
	@Override
	public void render() {
		// Rendering is skipped until the fragment and its touch listener exist; the same check is
		// repeated before and inside the locked block.
		if(grid == null || grid.touchListener == null || Gdx.graphics == null) {
			return;
		}
		
		// Grid sketches are cleared to white and image sketches to black, so black shows around an
		// image that does not fill the screen.
		if(this.getSketch().bmpUrl == null) {
			Gdx.gl.glClearColor(1, 1, 1, 1);
		} else {
			Gdx.gl.glClearColor(0, 0, 0, 1);
		}
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		if(grid == null || grid.touchListener == null || Gdx.graphics == null) {
			return;
		}
		
		// Tweens advance before the camera update so that this frame draws the animated position
		// and zoom.
		this.tweenManager.update(Gdx.graphics.getDeltaTime());
		this.camera.update();
		
		synchronized ("") {
			if(grid == null || grid.touchListener == null || Gdx.graphics == null) {
				return;
			}
			
			this.shapeRenderer.setProjectionMatrix(this.camera.combined);
			this.spriteBatch.setProjectionMatrix(this.camera.combined);
			
			drawBackground();
			drawLines();
			Gdx.gl.glEnable(GL20.GL_BLEND);
			Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
			// The stage step is capped at 1/30 s, so a long pause between frames does not jump
			// label actions ahead.
			stage.act(Math.min(Gdx.graphics.getDeltaTime(), 0.1f / 3.0f));
			stage.draw();
			Gdx.gl.glDisable(GL20.GL_BLEND);
			
			// Runs after the frame is drawn, so the thumbnail is saved from a complete frame.
			if(this.createThumbnail && this.createThumbnail2) {
				createThumbnail();
			} else if(this.createThumbnail) {
				this.createThumbnail2 = true;
			}
		}
		
		// Each capture is delayed 500 ms and then posted back to the GL thread, which gives the
		// camera move and the label refresh from updateData time to show before the framebuffer is
		// read.
		if(this.currentExportPart != null && !this.waitingForExport) {
			if(this.currentExportPart.pixmap == null) {
				this.waitingForExport = true;
			}
			grid.getHandler().postDelayed(new Runnable() {
				
				public void run() {
					Gdx.app.postRunnable(new Runnable() {
						
						public void run() {
							// cancelExport may have ended the export while this capture waited
							if(currentExportPart == null) {
								return;
							}
							JQuery.d("MAKING PIXBUFF " + currentExportPart.position);
							// Reads the whole screen for this tile; the export manager then hands
							// out the next tile, or null when all four are taken.
							currentExportPart.pixmap = ScreenUtils.getFrameBufferPixmap(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
							currentExportPart = exportManager.getPart();
							if(currentExportPart != null) {
								JQuery.d("MAKING PIXBUFF NEXT PART" + currentExportPart.position);
							} else {
								JQuery.d("FINISHED PIXBUFF NEXT PART");
							}
							if(currentExportPart != null) {
								waitingForExport = false;
								camera.position.set(new Vector3(currentExportPart.position.x, currentExportPart.position.y, 0));
								camera.update();
							} else {
								// After the last tile the view saved by makeExport is restored,
								// and the labels are rebuilt with the export flag now off.
								camera.position.set(oldPosition);
								camera.zoom = oldZoom;
								updateData();
							}
						}
					});
				}
			}, 500);
		}
		
		if(this.currentZoomTexture != null) {
			this.spriteBatch.begin();
			float w = Gdx.graphics.getWidth();
			float h = Gdx.graphics.getHeight();
			PointF topRight = toGrid(w, 0, true);
			PointF topLeft = toGrid(0, 0, true);
			
			// The loupe side is a third of the visible world width in portrait and a quarter in
			// landscape; for example 1080 px wide at zoom 0.5 gives 540 world units and a size of
			// 180.
			int size = (int) ((topRight.x - topLeft.x) / ((w < h ? 3f : 4f)));
			
			float rightX = topRight.x - size;
			float rightY = topRight.y;
			
			float leftX = topLeft.x;
			float leftY = topLeft.y;
			
			// The loupe goes to the corner opposite the finger: top left when the touch is on the
			// right half, top right otherwise.
			float drawX = lastTouchPosition.x > Gdx.graphics.getWidth() / 2 ? leftX : rightX;
			float drawY = lastTouchPosition.x > Gdx.graphics.getWidth() / 2 ? leftY : rightY;
			
			this.spriteBatch.draw(this.currentZoomTexture, drawX, drawY, size, size);
			this.spriteBatch.end();
		}
		
		// The loupe is refreshed each frame only while a path is drawn, no line is selected and
		// the view is zoomed out past 0.4; otherwise any existing loupe is dropped.
		if(this.lastTouchPosition != null && grid.getTempPath().hasContent() && (grid.touchListener.getSelectedLine() == null && this.camera.zoom > 0.4f)) {
			setZoom(true, (int) this.lastTouchPosition.x, (int) this.lastTouchPosition.y);
		} else if(this.currentZoomTexture != null) {
			setZoom(false, 0, 0);
		}
	}
	
	private void createThumbnail() {
		JQuery.d("CREATING THUMB");
		float w = Gdx.graphics.getWidth();
		float h = Gdx.graphics.getHeight();
		
		thumbSketch = getSketch();
		if(backgroundTexture != null) {
		}
		JQuery.e("THUMB CREATION ORIG: " + Gdx.graphics.getHeight() + " : " + Gdx.graphics.getWidth() + " NEW: " + h + " : " + w);
		// The thumbnail is saved at the full screen size, and both flags are cleared afterwards so
		// render stops calling this.
		thumbSketch.saveThumbnail((int) w, (int) h);
		this.createThumbnail = false;
		this.createThumbnail2 = false;
		camera.update();
	}
	
	public void makeThumbnail() {
		// The fragment saves the camera state first; the capture itself happens two renders later.
		grid.saveCameraState();
		this.createThumbnail = true;
		this.createThumbnail2 = false;
		JQuery.e("curPos: " + this.camera.position.toString() + " curZoom: " + this.camera.zoom);
	}
	
	public boolean hasCreatedThumbnail() {
		// True only after render has finished the handshake and the sketch reports a thumbnail.
		return createThumbnail == false && getSketch().hasCreatedThumbnail() && !createThumbnail2;
	}
	
	/**
	 * Sets up a 2×2 tile export at half the fit scale: each tile is one screen at that zoom, so
	 * together they cover twice the screen in each direction, matching getExportWidth and
	 * getExportHeight.
	 */
	public void makeExport() {
		this.oldPosition = this.camera.position.cpy();
		this.oldZoom = camera.zoom;
		this.waitingForExport = false;
		
		this.exportManager.reset();
		if(this.getSketch().bmpUrl != null) {
			
			// Example: a 2000×3000 image on a 1080×1920 screen has fit scale 1.852, so the zoom is
			// 0.926, tiles are 1000×1778 world units and their centers are (500,889), (500,2667),
			// (1500,2667) and (1500,889).
			float newZoom = 0.5f * getMinimumScale();
			this.camera.zoom = newZoom;
			
			// These are the first tile's center and the tile size in world units; the integer
			// division happens before multiplying by the zoom.
			PointF topLeft = new PointF(Gdx.graphics.getWidth() / 2 * newZoom, Gdx.graphics.getHeight() / 2 * newZoom);
			PointF bottomRight = new PointF(Gdx.graphics.getWidth() * newZoom, Gdx.graphics.getHeight() * newZoom);
			
			this.exportManager.addPart(new ExportManager.Part(topLeft));
			this.exportManager.addPart(new ExportManager.Part(new PointF(topLeft.x, topLeft.y + bottomRight.y)));
			this.exportManager.addPart(new ExportManager.Part(new PointF(topLeft.x + bottomRight.x, topLeft.y + bottomRight.y)));
			
			this.exportManager.addPart(new ExportManager.Part(new PointF(topLeft.x + bottomRight.x, topLeft.y)));
			
			
			// The camera moves to the first tile here; render captures it and moves on through the
			// rest.
			this.currentExportPart = exportManager.getPart();
			this.camera.position.set(new Vector3(this.currentExportPart.position.x, this.currentExportPart.position.y, 0));
			camera.update();
			updateData();
			JQuery.i("PARTS ADDED");
		} else {
			// Without an image the tiles start at the bounding box's top left corner rather than
			// the origin.
			RectF bb = calculateBoundingBox();
			
			float zoomx = Gdx.graphics.getWidth() / bb.width();
			float zoomy = Gdx.graphics.getHeight() / bb.height();
			float minZoom = Math.min(zoomx, zoomy);
			
			// This equals 0.5 divided by the fit ratio, the same as half of getMinimumScale for a
			// grid sketch.
			float newZoom = 1f / (minZoom / 0.5f);
			this.camera.zoom = newZoom;
			
			Vector3 pos = new Vector3((bb.left + Gdx.graphics.getWidth() / 2 * newZoom), (bb.top + Gdx.graphics.getHeight() / 2 * newZoom), 0);
			
			PointF topLeft = new PointF(pos.x, pos.y);
			PointF bottomRight = new PointF(Gdx.graphics.getWidth() * newZoom, Gdx.graphics.getHeight() * newZoom);
			
			this.exportManager.addPart(new ExportManager.Part(topLeft));
			this.exportManager.addPart(new ExportManager.Part(new PointF(topLeft.x, topLeft.y + bottomRight.y)));
			this.exportManager.addPart(new ExportManager.Part(new PointF(topLeft.x + bottomRight.x, topLeft.y + bottomRight.y)));
			this.exportManager.addPart(new ExportManager.Part(new PointF(topLeft.x + bottomRight.x, topLeft.y)));
			
			
			this.currentExportPart = exportManager.getPart();
			this.camera.position.set(new Vector3(this.currentExportPart.position.x, this.currentExportPart.position.y, 0));
			camera.update();
			updateData();
			JQuery.i("PARTS ADDED " + this.currentExportPart);
		}
	}
	
	public boolean hasCreatedExport() {
		// True both when all tiles are captured and after cancelExport.
		return this.currentExportPart == null;
	}
	
	/**
	 * DRAW BACKGROUND
	 */
	private void drawBackground() {
		if(this.getSketch().bmpUrl == null) {
			// The grid spans the snapped world corners of the screen and is given the zoom.
			NewDrawingFunctions.drawGrid(this.shapeRenderer, toGrid(0, 0), toGrid(Gdx.graphics.getWidth(), Gdx.graphics.getHeight()), this.camera.zoom);
		} else if(this.backgroundTexture != null) {
			this.spriteBatch.begin();
			// The image is drawn at world origin at its natural size, so world units equal image
			// pixels.
			this.spriteBatch.draw(this.backgroundTexture, 0, 0);
			this.spriteBatch.end();
		}
	}
	
	/**
	 * DRAW LINES
	 */
	private synchronized void drawLines() {
		
		// Blending is on only for polygons and the temporary path, which may be translucent; lines
		// and icons are drawn after it is turned off.
		Gdx.gl.glEnable(GL20.GL_BLEND);
		Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
		if(this.sharedPreferences.getBoolean("prefColorizeAreas", true)) {
			NewDrawingFunctions.drawPolygons(this.shapeRenderer, grid.polys, this.scale);
		}
		if(grid.getTempPath() != null) {
			NewDrawingFunctions.drawTempPath(this.shapeRenderer, grid.getTempPath(), this.scale);
		}
		Gdx.gl.glDisable(GL20.GL_BLEND);
		
		NewDrawingFunctions.drawLines(this.shapeRenderer, grid, this.spriteBatch, this.special_flaeche, this.special_area, this.special_winkel, this.special_sketch, font, this.scale);
		
	}
	
	public Sketch getSketch() {
		return grid.getSketch();
	}
	
	/**
	 * Returns a camera center that keeps the view inside the background image; without an image
	 * the input is returned unchanged. It measures the view from the current camera, so
	 * performZoomAtPoint moves the camera to the target first.
	 */
	private PointF handleBounds(PointF newPos, float newZoom) {
		PointF result = newPos;
		if(this.backgroundTexture != null && this.getSketch().bmpUrl != null) {
			boolean x = false;
			boolean y = false;
			float diffx = 0;
			float diffy = 0;
			
			result = new PointF((newPos.x - Gdx.graphics.getWidth() / 2) / newZoom, (newPos.y - Gdx.graphics.getHeight() / 2) / newZoom);
			
			PointF topleft = toGrid(0, 0);
			PointF bottomright = toGrid(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
			
			// Both rectangles are multiplied by newZoom, so comparing them compares world sizes,
			// and differences are divided by newZoom again when applied.
			RectF viewport = new RectF(0, 0, this.backgroundTexture.getWidth() * newZoom, this.backgroundTexture.getHeight() * newZoom);
			RectF displaysize = new RectF(topleft.x * newZoom, topleft.y * newZoom, bottomright.x * newZoom, bottomright.y * newZoom);
			
			JQuery.e("VIEWR: " + viewport.toString() + " DISPR: " + displaysize.toString() + " ZOOM: " + newZoom);
			
			// If the view is wider than the image, or its left edge is before 0, the axis is
			// flagged; if only its right edge is past the image, the overshoot is stored to shift
			// back.
			if(displaysize.right > viewport.right) {
				if(displaysize.width() > viewport.width()) {
					x = true;
					result.x = 0;
				} else {
					diffx = displaysize.right - viewport.right;
				}
			} else if(displaysize.left < viewport.left) {
				x = true;
				result.x = 0;
			}
			
			if(displaysize.bottom > viewport.bottom) {
				if(displaysize.height() > viewport.height()) {
					y = true;
					result.y = 0;
				} else {
					diffy = displaysize.bottom - viewport.bottom;
				}
			} else if(displaysize.top < viewport.top) {
				y = true;
				result.y = 0;
			}
			
			if(x) {
				// For a flagged axis the result works out to half the screen times newZoom, the
				// center at which the view's left edge sits at world 0; for example 1080 px at
				// zoom 0.5 gives 270.
				result.x = result.x * newZoom + Gdx.graphics.getWidth() / 2;
				result.x *= newZoom;
			} else {
				result.x = newPos.x;
				if(diffx != 0) {
					result.x -= diffx / newZoom;
				}
			}
			
			if(y) {
				result.y = result.y * newZoom + Gdx.graphics.getHeight() / 2;
				result.y *= newZoom;
			} else {
				result.y = newPos.y;
				if(diffy != 0) {
					result.y -= diffy / newZoom;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Fits the whole image or all lines into the view, either at once or with one-second ease-out
	 * tweens. It returns early when there are neither lines nor an image.
	 */
	public void resetToCenter(boolean instant) {
		if(this.grid.lines == null && this.getSketch().bmpUrl == null) {
			return;
		}
		float minimumScale;
		Vector3 v;
		if(getSketch().bmpUrl != null) {
			minimumScale = getMinimumScale();
			PointF piv = new PointF(Gdx.graphics.getWidth() / 2 * minimumScale, Gdx.graphics.getHeight() / 2 * minimumScale);
			v = new Vector3(piv.x, piv.y, 0);
			JQuery.i("", "RESETTING TO CENTER: " + piv);
			if(!instant) {
				// Existing camera tweens are stopped first so they cannot fight the new ones.
				this.tweenManager.killTarget(this.camera);
				Tween.to(this.camera, 3, 1).target(minimumScale).ease(TweenEquations.easeOutCirc).start(this.tweenManager);
				Tween.to(this.camera, 2, 1).target(v.x, v.y, 0).ease(TweenEquations.easeOutCirc).start(this.tweenManager);
			} else {
				camera.position.set(v.x, v.y, 0);
				camera.zoom = minimumScale;
				camera.update();
			}
		} else {
			RectF rect = calculateBoundingBox();
			
			minimumScale = getMinimumScale();
			
			// The view's left and top edges are aligned with the bounding box, whose 60 unit
			// padding keeps lines off the border.
			v = new Vector3((rect.left + Gdx.graphics.getWidth() / 2 * minimumScale), (rect.top + Gdx.graphics.getHeight() / 2 * minimumScale), 0);
			JQuery.i("", "RESETTING TO CENTER: " + v);
			if(instant) {
				camera.zoom = minimumScale;
				camera.position.set(v);
				camera.update();
			} else {
				this.tweenManager.killTarget(this.camera);
				Tween.to(this.camera, 3, 1).target(minimumScale).ease(TweenEquations.easeOutCirc).start(this.tweenManager);
				Tween.to(this.camera, 2, 1).target(v.x, v.y, v.z).ease(TweenEquations.easeOutCirc).start(this.tweenManager);
			}
		}
	}
	
	/**
	 * Fits the image's shorter side to the screen: a 2000×3000 portrait image on a 1080 px wide
	 * screen gives 1080/2000 = 0.54 and zoom 1.852, so the width fills the screen. It needs
	 * backgroundTexture to be set.
	 */
	private void resetToCenterPicture() {
		float minimumScale;
		Vector3 v;
		if(backgroundTexture.getHeight() > backgroundTexture.getWidth()) {
			float percentage = Gdx.graphics.getWidth() / (float)backgroundTexture.getWidth();
			minimumScale = 1f / percentage;
		} else {
			float percentage = Gdx.graphics.getHeight() / (float)backgroundTexture.getHeight();
			minimumScale = 1f / percentage;
		}
		PointF piv = new PointF(Gdx.graphics.getWidth() / 2 * minimumScale, Gdx.graphics.getHeight() / 2 * minimumScale);
		v = new Vector3(piv.x, piv.y, 0);
		JQuery.i("", "RESETTING TO CENTER: " + piv);
		this.tweenManager.killTarget(this.camera);
		Tween.to(this.camera, 3, 1).target(minimumScale).ease(TweenEquations.easeOutCirc).start(this.tweenManager);
		Tween.to(this.camera, 2, 1).target(v.x, v.y, 0).ease(TweenEquations.easeOutCirc).start(this.tweenManager);
	}
	
	/**
	 * Returns the camera zoom at which the whole content fits; larger zoom values show more world.
	 * It is 1 for an image sketch whose texture is not loaded yet.
	 */
	private float getMinimumScale() {
		
		float c = 1;
		
		if(this.getSketch().bmpUrl == null) {
			RectF bbox = calculateBoundingBox();
			// Example: a 600×1020 box on a 1080×1920 screen gives ratios 1.8 and 1.88; the smaller
			// one limits the fit, so the result is 1/1.8 ≈ 0.556.
			float wscale = Gdx.graphics.getWidth() / bbox.width();
			float hscale = Gdx.graphics.getHeight() / bbox.height();
			float result = (Math.min(wscale, hscale));
			c = 1f / result;
		} else if(this.backgroundTexture != null) {
			// A 2000×3000 image on 1080×1920 gives 0.54 and 0.64, so the zoom is 1/0.54 ≈ 1.852.
			c = Math.min((float)Gdx.graphics.getWidth() / backgroundTexture.getWidth(), (float)Gdx.graphics.getHeight() / backgroundTexture.getHeight());
			c = 1f / c;
		}
		
		return c;
	}
	
	public RectF calculateBoundingBox() {
		float minx = Float.MAX_VALUE;
		float maxx = -1.3287313E08f;
		float miny = Float.MAX_VALUE;
		float maxy = -1.3287313E08f;
		
		// The lines are copied before they are iterated.
		ArrayList<Line> lines = new ArrayList<>(grid.lines);
		if(lines.size() == 0) {
			// With no lines, a fixed box of half the screen at the origin is returned.
			return new RectF(0, 0, Gdx.graphics.getWidth() / 2, Gdx.graphics.getHeight() / 2);
		}
		for(Line line : lines) {
			minx = Math.min(minx, line.startX);
			minx = Math.min(minx, line.endX);
			maxx = Math.max(maxx, line.startX);
			maxx = Math.max(maxx, line.endX);
			miny = Math.min(miny, line.startY);
			miny = Math.min(miny, line.endY);
			maxy = Math.max(maxy, line.startY);
			maxy = Math.max(maxy, line.endY);
		}
		// For image sketches the box is stretched to include the origin, where the image starts.
		if(grid.getSketch().bmpUrl != null) {
			minx = Math.min(0, minx);
			miny = Math.min(0, miny);
		}
		
		// The box is padded by 60 on every side and is at least half a screen wide and tall. Lines
		// from (100,50) to (300,200) on a 1080×1920 screen give (40,-10)–(640,1010).
		maxx = Math.max(maxx + 60, Gdx.graphics.getWidth() / 2f + minx);
		maxy = Math.max(maxy + 60, Gdx.graphics.getHeight() / 2f + miny);
		minx -= 60;
		miny -= 60;
		
		return new RectF(minx, miny, maxx, maxy);
	}
	
	public PointF toGrid(float x, float y) {
		return toGrid(x, y, false);
	}
	
	/**
	 * Converts screen to world coordinates and snaps to a 19 unit grid, except for image sketches
	 * or when skipGrid is set. For example, world x 47 becomes 38 and 50 becomes 57.
	 */
	private PointF toGrid(float x, float y, boolean skipGrid) {
		// Before create has built the camera, screen coordinates are returned unchanged.
		if(this.camera == null) {
			return new PointF(x, y);
		}
		Vector3 vec = this.camera.unproject(new Vector3(x, y, 0));
		if(this.getSketch().bmpUrl != null || skipGrid) {
			return new PointF(vec.x, vec.y);
		}
		
		float xstart = 0;
		float ystart = 0;
		float gc = 19;
		
		vec.x = Math.round((vec.x - xstart) / gc) * gc + xstart;
		vec.y = Math.round((vec.y - ystart) / gc) * gc + ystart;
		
		return new PointF(vec.x, vec.y);
	}
	
	/**
	 * Tells the fragment whether the loupe is on. Turning it off frees the captured texture;
	 * turning it on copies a square of the framebuffer centered on the touch.
	 */
	private void setZoom(boolean zoom, int x, int y) {
		grid.setZoom(zoom);
		if(!zoom) {
			if(this.currentZoomTexture != null) {
				this.currentZoomTexture.dispose();
			}
			this.currentZoomTexture = null;
			return;
		}
		
		// The capture grows as the view zooms in: zoom 0.5 captures a 400 px square.
		int zoomW = (int) (200 / this.getZoom());
		int zoomH = (int) (200 / this.getZoom());
		
		try {
			// The y is flipped because framebuffer rows start at the bottom while touch y starts
			// at the top.
			Pixmap p = ScreenUtils.getFrameBufferPixmap(x - zoomW / 2, Gdx.graphics.getHeight() - y - zoomW / 2, zoomW, zoomH);
			// Called every frame while the loupe shows: the previous capture is released.
			if(this.currentZoomTexture != null) {
				this.currentZoomTexture.dispose();
			}
			this.currentZoomTexture = new Texture(p);
			p.dispose();
		} catch(GdxRuntimeException e) {
			JQuery.e(e);
		}
	}
	
	/**
	 * The texture work is posted to the GL thread, which owns the context. The bitmap is recycled
	 * there, so callers must not use it afterwards.
	 */
	public void setBitmap(final Bitmap bitmap) {
		Gdx.app.postRunnable(new Runnable() {
			
			public void run() {
				backgroundTexture = new Texture(bitmap.getWidth(), bitmap.getHeight(), Pixmap.Format.RGBA8888);
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, backgroundTexture.getTextureObjectHandle());
				GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
				bitmap.recycle();
				float minimumScale = getMinimumScale();
				// For an image larger than the screen the drawing scale becomes 0.5 plus the fit
				// zoom, for example 2.352 for zoom 1.852.
				if(minimumScale > 1) {
					scale = (0.5f) + minimumScale;
				}
				JQuery.i("MINIMUM ZOOM ON BMP: " + getMinimumScale());
				// A sketch without a saved zoom is animated to the fitted image; otherwise its
				// saved position is restored.
				if(getSketch().zoom == 0) {
					resetToCenterPicture();
				} else {
					camera.position.set(getSketch().positionX, getSketch().positionY, 0);
				}
				updateData();
			}
		});
	}
	
	public int getHeight() {
		return this.backgroundTexture != null ? this.backgroundTexture.getHeight() : Gdx.graphics.getHeight();
	}
	
	public int getWidth() {
		return this.backgroundTexture != null ? this.backgroundTexture.getWidth() : Gdx.graphics.getWidth();
	}
	
	public int getExportHeight() {
		// Export sizes follow the 2×2 tiling in makeExport: a 2000 px wide image at fit zoom 1.852
		// exports 2000/0.926 = 2160 px, twice a 1080 px screen.
		return this.backgroundTexture != null ? (int)(this.backgroundTexture.getHeight() / (getMinimumScale() * 0.5f)) : Gdx.graphics.getHeight() * 2;
	}
	
	public int getExportWidth() {
		return this.backgroundTexture != null ? (int)(this.backgroundTexture.getWidth() / (getMinimumScale() * 0.5f)) : Gdx.graphics.getWidth() * 2;
	}
	
	public void updateData() {
		if(this.created) {
			JQuery.d("camera position:: " + camera.position);
			// Labels are rebuilt from copies of the fragment's lines and metas. The boolean tells
			// the drawing code that an export is in progress.
			NewDrawingFunctions.drawLineText(this.stage, this.skin, grid.getActivity(), new ArrayList<>(grid.lines), new ArrayList<>(grid.metas), this.special_flaeche, this.special_area, this.special_winkel, this.currentExportPart != null, this.scale);
		}
	}
	
	public float getZoom() {
		return this.camera.zoom;
	}
	
	public ExportManager getExportManager() {
		return exportManager;
	}
	
	/**
	 * Stops an export, returns the camera to the view saved by makeExport and rebuilds the labels.
	 * It must follow a makeExport call, which is what sets oldPosition.
	 */
	public void cancelExport() {
		this.exportManager.reset();
		this.currentExportPart = null;
		this.camera.position.set(oldPosition);
		this.camera.zoom = oldZoom;
		updateData();
	}
	
	/**
	 * Halves the zoom on a double tap and eases the camera toward the tapped world point. Once
	 * halving would reach 0.1 or less it eases back to the fitted view instead and returns true;
	 * otherwise it returns false.
	 */
	public boolean performZoomAtPoint(float x, float y, boolean onlyZoomOut) {
		// Removing the touch handler's pending callbacks cancels the delayed touch-up that the
		// first tap of a double tap scheduled.
		this.grid.touchListener.getHandler().removeCallbacksAndMessages(null);
		
		JQuery.e("TAP ZOOM?!");
		float oldZoom = camera.zoom;
		float newZoom = camera.zoom;
		if(newZoom > .1f) {
			// Example: zoom 0.3 becomes 0.15 and is animated, while 0.15 would become 0.075 and
			// triggers the reset.
			newZoom *= .5f;
		} else if(!onlyZoomOut) {
			resetToCenter(false);
			return true;
		}
		if(newZoom <= .1f && !onlyZoomOut) {
			resetToCenter(false);
			return true;
		}
		if(newZoom <= 0.1f) {
			newZoom = oldZoom;
		}
		if(!onlyZoomOut) {
			
			Vector3 coords = this.camera.unproject(new Vector3(x, y, 0));
			PointF position = new PointF(coords.x, coords.y);
			
			// The camera is moved to the target view only so that handleBounds measures it, and is
			// restored before the tween starts from the current view.
			Vector3 oldPosition = this.camera.position.cpy();
			this.camera.position.set(coords);
			this.camera.zoom = newZoom;
			this.camera.update();
			
			position = handleBounds(position, newZoom);
			
			this.camera.position.set(oldPosition);
			this.camera.zoom = oldZoom;
			Tween.to(this.camera, 2, 0.3f).target(position.x, position.y, 0).ease(TweenEquations.easeOutCirc).start(tweenManager);
		}
		// With onlyZoomOut no position tween runs, and the zoom tween runs only when the new zoom
		// is at least 0.5.
		if(!onlyZoomOut || newZoom >= 0.5f) {
			Tween.to(this.camera, 3, 0.3f).target(newZoom).ease(TweenEquations.easeOutCirc).start(this.tweenManager);
		}
		return false;
	}
	
	/**
	 * MY GESTURE LISTENER
	 */
	private class MyGestureListener implements GestureDetector.GestureListener {
		
		/**
		 * Set by a long press so that a later drag draws instead of panning, and cleared by
		 * touchDown and zoom.
		 */
		private boolean   longPressMode     = false;
		private float     origDistance;
		private float     origZoom;
		/**
		 * Reference distance for the pinch ratio; it is reset whenever the zoom hits a clamp, so
		 * reversing the pinch responds at once from that limit.
		 */
		private float     baseDistance;
		
		private long              lastTapMilis   = 0;
		private Vector2           pinchInitialPointer1 = new Vector2(0, 0);
		private Vector2           pinchInitialPointer2 = new Vector2(0, 0);
		private Vector3           pinchPosition        = new Vector3(0, 0, 0);
		private Vector3           pinchLastPosition    = new Vector3(0, 0, 0);
		private Vector3           pinchLastMapPosition = new Vector3(0, 0, 0);
		
		@Override
		public boolean touchDown(float x, float y, int pointer, int button) {
			LeicaClass.this.tweenManager.killTarget(LeicaClass.this.camera);
			this.longPressMode = false;
			
			LeicaClass.this.lastTouchPosition = new PointF(x, y);
			
			// Each touch-down is forwarded as a press, whatever the mode.
			return grid.touchListener.onTouch(MotionEvent.ACTION_DOWN, x, y);
		}
		
		@Override
		public boolean tap(float x, float y, int count, int button) {
			LeicaClass.this.tweenManager.killTarget(LeicaClass.this.camera);
			JQuery.e("TAP");
			// A second tap within 700 ms zooms only in scale mode with no line selected.
			if(System.currentTimeMillis() - this.lastTapMilis < 700 && grid.touchListener.getSelectedLine() == null && LeicaClass.this.grid.isScaleMode) {
				performZoomAtPoint(x, y, false);
			} else {
				this.lastTapMilis = System.currentTimeMillis();
				if(!LeicaClass.this.grid.isScaleMode) {
					setZoom(false, 0, 0);
					grid.touchListener.onTouch(MotionEvent.ACTION_UP, x, y);
				} else {
					// In scale mode the touch-up is held back 300 ms so that a second tap can
					// cancel it in performZoomAtPoint.
					grid.touchListener.getHandler().postDelayed(new Runnable() {
						
						public void run() {
							JQuery.e("TAP DOING DELAYED ");
							setZoom(false, 0, 0);
							grid.touchListener.onTouch(MotionEvent.ACTION_UP, x, y);
						}
					}, 300);
				}
			}
			return true;
		}
		
		@Override
		public boolean longPress(float x, float y) {
			this.longPressMode = true;
			JQuery.d("LONG PRESS");
			return false;
		}
		
		@Override
		public boolean fling(float velocityX, float velocityY, int button) {
			return false;
		}
		
		@Override
		public boolean pan(float x, float y, float deltaX, float deltaY) {
			LeicaClass.this.tweenManager.killTarget(LeicaClass.this.camera);
			if(!this.longPressMode && LeicaClass.this.grid.isScaleMode) {
				setZoom(false, 0, 0);
				// Deltas are screen pixels, so they are multiplied by the zoom to give world
				// units; the sign moves the content with the finger.
				LeicaClass.this.camera.position.add(-deltaX * LeicaClass.this.camera.zoom, -deltaY * LeicaClass.this.camera.zoom, 0);
				LeicaClass.this.grid.touchListener.killLongPress();
			} else {
				// While drawing, the view scrolls at the screen edges and the drag is forwarded as
				// a move.
				reposition(x, y);
				
				LeicaClass.this.lastTouchPosition = new PointF(x, y);
				
				grid.touchListener.onTouch(MotionEvent.ACTION_MOVE, x, y);
			}
			return true;
		}
		
		@Override
		public boolean panStop(float x, float y, int pointer, int button) {
			LeicaClass.this.tweenManager.killTarget(LeicaClass.this.camera);
			setZoom(false, 0, 0);
			// The condition is true whenever long-press mode is on or scale mode is off, so only a
			// plain pan in scale mode skips the touch-up and instead eases the camera back inside
			// the image.
			if((this.longPressMode && grid.isScaleMode == true) || (!this.longPressMode && LeicaClass.this.grid.isScaleMode == false) || (this.longPressMode && grid.isScaleMode == false)) {
				JQuery.e("ACTION UP!!!");
				grid.touchListener.onTouch(MotionEvent.ACTION_UP, x, y);
				LeicaClass.this.lastTouchPosition = null;
				this.longPressMode = false;
			} else {
				PointF newPos = LeicaClass.this.handleBounds(new PointF(LeicaClass.this.camera.position.x, LeicaClass.this.camera.position.y), LeicaClass.this.camera.zoom);
				Tween.to(LeicaClass.this.camera, 2, 0.45f).target(newPos.x, newPos.y).ease(TweenEquations.easeOutCirc).start(LeicaClass.this.tweenManager);
			}
			return false;
		}
		
		@Override
		public boolean zoom(float initialDistance, float distance) {
			setZoom(false, 0, 0);
			LeicaClass.this.tweenManager.killTarget(LeicaClass.this.camera);
			this.longPressMode = false;
			LeicaClass.this.grid.touchListener.killLongPress();
			
			// A new initial distance marks a new pinch, so the starting zoom is captured again.
			if(this.origDistance != initialDistance) {
				this.baseDistance = this.origDistance = initialDistance;
				this.origZoom = LeicaClass.this.camera.zoom;
			}
			
			float dist = this.baseDistance / distance;
			// Spreading the fingers makes the ratio smaller and zooms in: zoom 0.6 with distance
			// rising from 300 to 450 gives 0.4.
			float newZoom = this.origZoom * dist;
			
			float minZoom = getMinimumScale();
			
			// Zoom is held between 0.2 and the fit zoom from getMinimumScale.
			if(newZoom >= minZoom) {
				LeicaClass.this.camera.zoom = minZoom;
				this.origZoom = minZoom;
				this.baseDistance = distance;
			} else if(newZoom <= 0.2) {
				LeicaClass.this.camera.zoom = 0.2f;
				this.origZoom = 0.2f;
				this.baseDistance = distance;
			} else {
				LeicaClass.this.camera.zoom = newZoom;
			}
			moveCamera(true, 0, 0);
			LeicaClass.this.camera.update();
			
			// keep the pinch center on the same map point after zooming
			Vector3 screenPosition = LeicaClass.this.camera.unproject(new Vector3(this.pinchPosition.x, this.pinchPosition.y, 0));
			// Shifts the camera by the gap between the world point under the previous pinch center
			// and the point now under the current center.
			moveCamera(true, this.pinchLastMapPosition.x - screenPosition.x, this.pinchLastMapPosition.y - screenPosition.y);
			
			LeicaClass.this.camera.update();
			this.pinchLastPosition.set(this.pinchPosition.x, this.pinchPosition.y, 0);
			this.pinchLastMapPosition = LeicaClass.this.camera.unproject(new Vector3(this.pinchLastPosition.x, this.pinchLastPosition.y, 0));
			
			return true;
		}
		
		@Override
		public boolean pinch(Vector2 initialPointer1, Vector2 initialPointer2, Vector2 pointer1, Vector2 pointer2) {
			// Different initial pointers mean a new pinch, so the anchor is reset to the world
			// point under the two fingers' midpoint.
			if(!this.pinchInitialPointer1.equals(initialPointer1) || !this.pinchInitialPointer2.equals(initialPointer2)) {
				this.pinchInitialPointer1 = initialPointer1.cpy();
				this.pinchInitialPointer2 = initialPointer2.cpy();
				this.pinchLastPosition.set((initialPointer1.x + initialPointer2.x) / 2, (initialPointer1.y + initialPointer2.y) / 2, 0);
				this.pinchLastMapPosition = LeicaClass.this.camera.unproject(new Vector3(this.pinchLastPosition.x, this.pinchLastPosition.y, 0));
			}
			this.pinchPosition.set((pointer1.x + pointer2.x) / 2, (pointer1.y + pointer2.y) / 2, 0);
			return false;
		}
		
		@Override
		public void pinchStop() {
		}
		
		/**
		 * Adds the values to the camera position when additive, otherwise sets it; the camera is
		 * not updated here.
		 */
		public void moveCamera(boolean additive, float x, float y) {
			LeicaClass.this.camera.position.x = additive ? x + LeicaClass.this.camera.position.x : x;
			LeicaClass.this.camera.position.y = additive ? y + LeicaClass.this.camera.position.y : y;
		}
		
		// scrolls the camera while dragging near the screen edges
		private void reposition(float x, float y) {
			// Edge scrolling applies only to grid sketches, moving 20 world units per drag event
			// within 40 px of each edge.
			if(backgroundTexture == null) {
				int speed = 20;
				if(x < 40) {
					moveCamera(true, -speed, 0);
				}
				if(y < 40) {
					moveCamera(true, 0, -speed);
				}
				if(x > Gdx.graphics.getWidth() - 40) {
					moveCamera(true, speed, 0);
				}
				if(y > Gdx.graphics.getHeight() - 40) {
					moveCamera(true, 0, speed);
				}
			}
		}
	}
}
