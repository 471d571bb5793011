/*
 * Holds a landscape's description and converts it to and from JSON: type, name, version numbers,
 * pan limits, per-orientation pivot and size, and a list of view manifests. readJson fills the
 * fields from a parsed object, and loadJson or deserialize then seal the result. After sealing,
 * setters that call assertSeal throw and thread checks are skipped. Until then, guarded accessors
 * must run on the thread whose ThreadController was current at construction. writeJson is the one
 * serialization path behind saveJson, serializeToString and toString, and OrientationInfo applies
 * the same seal and thread rules to one orientation.
 */
package yo.lib.gl.stage.landscape;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import rs.lib.mp.Log2;
import rs.lib.mp.geom.Size;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.math.MathKt;

import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonObject;

import org.json.JSONException;

import rs.lib.mp.display.Point;
import rs.lib.mp.io.StreamUtil;
import rs.lib.mp.json.JsonUtils;
import rs.lib.mp.thread.ThreadController;

public final class LandscapeManifest {
	public static final Companion Companion = new Companion(null);
	public static final int CURRENT_FORMAT_VERSION = 2;
	public static final String KEY_HEIGHT = "height";
	public static final String KEY_UNDISCLOSED_SIZE = "undisclosedSize";
	public static final String KEY_WIDTH = "width";
	/**
	 * Slot for orientation 2 in getOrientationInfo and setOrientationInfo; null when the JSON has
	 * no readable landscape block.
	 */
	private OrientationInfo landscapeInfo;
	private String name;
	/**
	 * Slot for orientation 1; null when the portrait block is absent or unreadable.
	 */
	private OrientationInfo portraitInfo;
	/**
	 * Thread the manifest is bound to for assertThread; falls back to the main controller when
	 * constructed on a thread without a current one.
	 */
	private ThreadController threadController;
	private String type;
	/**
	 * Never empty after construction or readJson: index 0 is the default view, followed by any
	 * entries from the JSON views array.
	 */
	private final ArrayList<LandscapeViewManifest> views;
	private int version;
	private int formatVersion;
	private boolean isSealed;
	private boolean isPublishingAllowed;
	public boolean isPanDownAllowed;
	/**
	 * NaN by default and whenever the JSON lacks yMinPan or yMaxPan; copy() carries the values
	 * over as they are.
	 */
	private float yMinPan;
	private float yMaxPan;
	public int drawableId;

	public LandscapeManifest() {
		ThreadController controller = ThreadController.current();
		this.threadController = controller == null ? ThreadController.main() : controller;
		this.views = new ArrayList<>();
		// A fresh manifest starts at version 1 and formatVersion 2, the CURRENT_FORMAT_VERSION;
		// readJson overwrites both.
		this.version = 1;
		this.formatVersion = 2;
		this.isPanDownAllowed = true;
		this.yMinPan = Float.NaN;
		this.yMaxPan = Float.NaN;
		this.drawableId = -1;
		// The default view is created up front so getDefaultView and writeJson can read views[0]
		// even before any JSON is read.
		this.views.add(new LandscapeViewManifest(this));
	}

	private final void assertSeal() {
		if (this.isSealed) {
			throw new IllegalStateException("sealed");
		}
	}

	private final void assertThread() {
		// Sealed objects skip the check, so reads after seal() work from any thread; a caller
		// thread with no ThreadController is also let through.
		if (this.isSealed) {
			return;
		}
		if (ThreadController.current() == null) {
			return;
		}
		this.threadController.checkThread();
	}

	private final OrientationInfo readOrientationJson(JsonObject parent, String name) {
		assertThread();
		JsonUtils helper = JsonUtils.INSTANCE;
		JsonElement orientationJson = helper.getChild(parent, name);
		OrientationInfo info = null;
		// A missing orientation block yields null rather than an error.
		if (orientationJson != null) {
			JsonElement pivotJson = helper.getChild(orientationJson, "pivot");
			OrientationInfo parsed = new OrientationInfo();
			// Missing pivot coordinates default to 0.
			parsed.setPivot(new Point(JsonUtils.getInt(pivotJson, "x", 0), JsonUtils.getInt(pivotJson, "y", 0)));
			JsonElement sizeJson = helper.getChild(orientationJson, "undisclosedSize");
			Size size = new Size();
			// A missing undisclosedSize block, or one without width, makes the whole orientation
			// unreadable, so null is returned and the orientation is dropped.
			if (sizeJson == null || !JsonUtils.hasKey(sizeJson, "width")) {
				Log2.logProblem("width missing");
				Log2.logValue("LandscapeInfo, read undisclosed-width", Intrinsics.stringPlus("pivot.x=", Float.valueOf(parsed.getPivot().x)));
				return null;
			}
			// Sizes are stored rounded to whole numbers, e.g. a width of 1023.6 becomes 1024.
			size.width = MathKt.roundToInt(JsonUtils.requireFloat(sizeJson, "width"));
			size.height = MathKt.roundToInt(JsonUtils.requireFloat(sizeJson, "height"));
			parsed.setUndisclosedSize(size);
			info = parsed;
		}
		return info;
	}

	private final void setLandscapeInfo(OrientationInfo value) {
		assertSeal();
		assertThread();
		this.landscapeInfo = value;
	}

	private final void setPortraitInfo(OrientationInfo value) {
		assertSeal();
		assertThread();
		this.portraitInfo = value;
	}

	private final void writeOrientationJson(OrientationInfo info, Map<String, JsonElement> map, String key) {
		assertThread();
		JsonUtils helper = JsonUtils.INSTANCE;
		Map<String, JsonElement> orientationMap = helper.ensureMap(map, key);
		Map<String, JsonElement> pivotMap = helper.ensureMap(orientationMap, "pivot");
		// Pivot values are rounded on write, e.g. 12.5 is written as 13.
		JsonUtils.setInt(pivotMap, "x", MathKt.roundToInt(info.getPivot().x));
		JsonUtils.setInt(pivotMap, "y", MathKt.roundToInt(info.getPivot().y));
		// A NaN width aborts with a RuntimeException after the pivot is already in the map, so
		// writeJson, saveJson and toString all fail for such an info.
		if (Float.isNaN(info.getUndisclosedSize().width)) {
			throw new RuntimeException("width missing");
		}
		Map<String, JsonElement> sizeMap = helper.ensureMap(orientationMap, "undisclosedSize");
		JsonUtils.setInt(sizeMap, "width", MathKt.roundToInt(info.getUndisclosedSize().width));
		JsonUtils.setInt(sizeMap, "height", MathKt.roundToInt(info.getUndisclosedSize().height));
	}

    public final LandscapeManifest copy() {
        assertThread();
        // The copy starts unsealed whatever this manifest's state, which is why the seal-checked
        // setters below succeed.
        LandscapeManifest landscapeManifest = new LandscapeManifest();
        landscapeManifest.isPublishingAllowed = this.isPublishingAllowed;
        landscapeManifest.version = this.version;
        landscapeManifest.formatVersion = this.formatVersion;
        landscapeManifest.setType(getType());
        landscapeManifest.setName(getName());
        landscapeManifest.isPanDownAllowed = this.isPanDownAllowed;
        landscapeManifest.yMinPan = this.yMinPan;
        landscapeManifest.yMaxPan = this.yMaxPan;
        OrientationInfo orientationInfo = this.portraitInfo;
        // Orientation infos go through OrientationInfo.copy(), so a sealed original yields a
        // sealed info even inside this unsealed copy.
        landscapeManifest.setPortraitInfo(orientationInfo == null ? null : orientationInfo.copy());
        OrientationInfo orientationInfo2 = this.landscapeInfo;
        landscapeManifest.setLandscapeInfo(orientationInfo2 != null ? orientationInfo2.copy() : null);
        // The constructor's default view is dropped, then every view is copied with the new
        // manifest as owner, in order, so index 0 stays the default view.
        landscapeManifest.getViews().clear();
        Iterator<LandscapeViewManifest> it = this.views.iterator();
        while (it.hasNext()) {
            LandscapeViewManifest copy = it.next().copy(landscapeManifest);
            landscapeManifest.getViews().add(copy);
        }
        return landscapeManifest;
    }

	public final void deserialize(String string) {
		JsonObject jsonObject;
		Intrinsics.checkNotNullParameter(string, "string");
		try {
			// makes catching the checked JSONException legal
			if (false) {
				throw (JSONException) null;
			}
			JsonUtils helper = JsonUtils.INSTANCE;
			jsonObject = JsonElementKt.getJsonObject(JsonUtils.parse(string));
		} catch (JSONException e) {
			Log2.logException(e);
			return;
		}
		readJson(jsonObject);
		// Sealing only after a complete read means an exception inside readJson leaves the
		// manifest unsealed.
		seal();
	}

    public final LandscapeViewManifest getDefaultView() {
        LandscapeViewManifest landscapeViewManifest = this.views.get(0);
        Intrinsics.checkNotNullExpressionValue(landscapeViewManifest, "views[0]");
        return landscapeViewManifest;
    }

    public final int getFormatVersion() {
        return this.formatVersion;
    }

    public final String getName() {
        assertThread();
        return this.name;
    }

    /**
     * 1 selects portrait and 2 landscape, and either may return null; any other value throws
     * IllegalArgumentException.
     */
    public final OrientationInfo getOrientationInfo(int orientation) {
        assertThread();
        if (orientation == 1) {
            return this.portraitInfo;
        }
        if (orientation == 2) {
            return this.landscapeInfo;
        }
        throw new IllegalArgumentException("orientation=" + orientation);
    }

    public final String getType() {
        assertThread();
        return this.type;
    }

    public final int getVersion() {
        return this.version;
    }

    public final ArrayList<LandscapeViewManifest> getViews() {
        return this.views;
    }

	public final float getYMaxPan() {
		return this.yMaxPan;
	}

	public final float getYMinPan() {
		return this.yMinPan;
	}

	public final boolean hasView(String viewId) {
		LandscapeViewManifest found;
		Intrinsics.checkNotNullParameter(viewId, "viewId");
		assertThread();
		// Linear scan over all views, the default one at index 0 included.
		Iterator<LandscapeViewManifest> it = this.views.iterator();
		while (true) {
			if (it.hasNext()) {
				found = it.next();
				if (Intrinsics.areEqual(found.getId(), viewId)) {
					break;
				}
			} else {
				found = null;
				break;
			}
		}
		return found != null;
	}

    public final boolean isPublishingAllowed() {
        return this.isPublishingAllowed;
    }

	public final boolean isSealed() {
		return this.isSealed;
	}

	public final void readJson(JsonObject jsonObject) {
		// readJson calls setName, setType and the orientation setters, which throw on a sealed
		// manifest, so it must run before seal(). On a sealed manifest, isPublishingAllowed is
		// already overwritten by the time setName throws.
		Intrinsics.checkNotNullParameter(jsonObject, "node");
		assertThread();
		JsonUtils helper = JsonUtils.INSTANCE;
		String type = JsonUtils.getString(jsonObject, "type");
		if (type == null) {
			// Absent type falls back to "picture", which writeJson then writes out explicitly.
			type = "picture";
		}
		this.isPublishingAllowed = JsonUtils.getBoolean(jsonObject, "allowPublish", false);
		setName(JsonUtils.optString(jsonObject, "name", null));
		setType(type);
		this.version = JsonUtils.getInt(jsonObject, "version", 1);
		// A file without formatVersion reads as format 1, unlike a freshly constructed manifest at
		// 2.
		this.formatVersion = JsonUtils.getInt(jsonObject, "formatVersion", 1);
		this.isPanDownAllowed = JsonUtils.getBoolean(jsonObject, "panDown", true);
		this.yMinPan = JsonUtils.getFloat(jsonObject, "yMinPan", Float.NaN);
		this.yMaxPan = JsonUtils.getFloat(jsonObject, "yMaxPan", Float.NaN);
		setPortraitInfo(readOrientationJson(jsonObject, "portrait"));
		setLandscapeInfo(readOrientationJson(jsonObject, "landscape"));
		// The top-level object itself is parsed as the default view at index 0. Entries of the
		// views array follow in file order, each given the id found in its own object.
		this.views.clear();
		LandscapeViewManifest landscapeViewManifest = new LandscapeViewManifest(this);
		landscapeViewManifest.readJson(jsonObject);
		this.views.add(landscapeViewManifest);
		JsonArray viewsArray = JsonUtils.getArray(jsonObject, "views");
		if (viewsArray != null) {
			int size = viewsArray.size();
			int index = 0;
			while (index < size) {
				int next = index + 1;
				JsonObject viewObject = JsonElementKt.getJsonObject(viewsArray.get(index));
				LandscapeViewManifest landscapeViewManifest2 = new LandscapeViewManifest(this);
				landscapeViewManifest2.setId(JsonUtils.getString(viewObject, "id"));
				landscapeViewManifest2.readJson(viewObject);
				this.views.add(landscapeViewManifest2);
				index = next;
			}
		}
		boolean hasViews = false;
		if (this.views.size() != 0) {
			hasViews = true;
		}
		if (!hasViews) {
			throw new IllegalStateException("myViews size is 0");
		}
	}

	public final void resetDisplayModeParams() {
		assertThread();
		// After this, getOrientationInfo returns null for 1 and 2 and writeJson omits both
		// orientation blocks; it throws on a sealed manifest.
		setLandscapeInfo(null);
		setPortraitInfo(null);
	}

	public final void saveJson(OutputStream outputStream) {
		Intrinsics.checkNotNullParameter(outputStream, "outputStream");
		LinkedHashMap<String, JsonElement> map = new LinkedHashMap<>();
		writeJson(map);
		JsonUtils helper = JsonUtils.INSTANCE;
		String json = JsonUtils.stringify(new JsonObject(map));
		StreamUtil.INSTANCE.writeText(outputStream, json);
	}

	public final void seal() {
		// Sealing cascades to every view and to both orientation infos, so setPivot and
		// setUndisclosedSize also start throwing.
		this.isSealed = true;
		Iterator<LandscapeViewManifest> it = this.views.iterator();
		while (it.hasNext()) {
			it.next().seal();
		}
		OrientationInfo orientationInfo = this.portraitInfo;
		if (orientationInfo != null) {
			orientationInfo.seal();
		}
		OrientationInfo orientationInfo2 = this.landscapeInfo;
		if (orientationInfo2 != null) {
			orientationInfo2.seal();
		}
	}

	public final String serializeToString() {
		LinkedHashMap<String, JsonElement> map = new LinkedHashMap<>();
		writeJson(map);
		JsonUtils helper = JsonUtils.INSTANCE;
		return JsonUtils.stringify(new JsonObject(map));
	}

	public final void setName(String name) {
		assertThread();
		assertSeal();
		if (Intrinsics.areEqual(this.name, name)) {
			return;
		}
		this.name = name;
	}

	public final void setOrientationInfo(int orientation, OrientationInfo value) {
		assertSeal();
		assertThread();
		if (orientation == 1) {
			setPortraitInfo(value);
		} else if (orientation == 2) {
			setLandscapeInfo(value);
		} else {
			throw new IllegalArgumentException("orientation=" + orientation);
		}
	}

    public final void setPublishingAllowed(boolean isPublishingAllowed) {
        this.isPublishingAllowed = isPublishingAllowed;
    }

    public final void setType(String type) {
        assertSeal();
        assertThread();
        if (Intrinsics.areEqual(this.type, type)) {
            return;
        }
        this.type = type;
    }

	public final void setYMaxPan(float yMaxPan) {
		this.yMaxPan = yMaxPan;
	}

	public final void setYMinPan(float yMinPan) {
		this.yMinPan = yMinPan;
	}

	@Override
	public String toString() {
		assertThread();
		LinkedHashMap<String, JsonElement> map = new LinkedHashMap<>();
		writeJson(map);
		JsonObject jsonObject = new JsonObject(map);
		JsonUtils helper = JsonUtils.INSTANCE;
		return JsonUtils.stringify(jsonObject);
	}

	public final void writeJson(Map<String, JsonElement> map) {
		Intrinsics.checkNotNullParameter(map, "map");
		assertThread();
		JsonUtils helper = JsonUtils.INSTANCE;
		JsonUtils.setString(map, "id", "#missing-on-purpose");
		JsonUtils.setBoolean(map, "allowPublish", this.isPublishingAllowed, false);
		JsonUtils.setInt(map, "version", this.version);
		JsonUtils.setInt(map, "formatVersion", this.formatVersion);
		// getType and getName run the thread check, so writing from a foreign thread fails unless
		// the manifest is sealed.
		JsonUtils.setString(map, "type", getType());
		JsonUtils.setString(map, "name", getName());
		JsonUtils.setBoolean(map, "panDown", this.isPanDownAllowed, true);
		JsonUtils.setFloat(map, "yMinPan", this.yMinPan);
		JsonUtils.setFloat(map, "yMaxPan", this.yMaxPan);
		OrientationInfo orientationInfo = this.portraitInfo;
		if (orientationInfo != null) {
			writeOrientationJson(orientationInfo, map, "portrait");
		}
		OrientationInfo orientationInfo2 = this.landscapeInfo;
		if (orientationInfo2 != null) {
			writeOrientationJson(orientationInfo2, map, "landscape");
		}
		// Only views[0] is written, its fields merged into the same top-level map, matching
		// readJson, which reads the default view from the top-level object.
		LandscapeViewManifest landscapeViewManifest = this.views.get(0);
		Intrinsics.checkNotNullExpressionValue(landscapeViewManifest, "views[0]");
		landscapeViewManifest.writeJson(map);
	}

	public static final LandscapeManifest loadJson(InputStream stream) {
		return Companion.loadJson(stream);
	}

	public static final class Companion {
		private Companion() {
		}

		public final LandscapeManifest loadJson(InputStream inputStream) {
			Intrinsics.checkNotNullParameter(inputStream, "stream");
			String text = StreamUtil.INSTANCE.readText(inputStream);
			JsonUtils helper = JsonUtils.INSTANCE;
			// When parseObject returns null, an unsealed manifest holding just the default view is
			// returned instead of an error.
			JsonObject jsonObject = JsonUtils.parseObject(text);
			LandscapeManifest manifest = new LandscapeManifest();
			if (jsonObject != null) {
				manifest.readJson(jsonObject);
				manifest.seal();
			}
			return manifest;
		}

		public Companion(DefaultConstructorMarker marker) {
			this();
		}
	}

	/**
	 * One orientation's pivot point and undisclosed size, under the same seal and thread rules as
	 * the manifest. Both values must be set before either getter is called, or that getter throws
	 * an uninitialized-property error.
	 */
	public static final class OrientationInfo implements Cloneable {
		private Point _point;
		private Size _undisclosedSize;
		private ThreadController threadController;
		private boolean isSealed;

		public OrientationInfo() {
			ThreadController controller = ThreadController.current();
			this.threadController = controller == null ? ThreadController.main() : controller;
		}

		private final void assertSeal() {
			if (this.isSealed) {
				throw new IllegalStateException("sealed");
			}
		}

		private final void assertThread() {
			if (this.isSealed) {
				return;
			}
			if (ThreadController.current() == null) {
				return;
			}
			this.threadController.checkThread();
		}

		@Override
		public Object clone() throws CloneNotSupportedException {
			return super.clone();
		}

		public final OrientationInfo copy() {
			try {
				// Object.clone is shallow: the copy shares _point and _undisclosedSize with this
				// info and keeps its isSealed flag and thread controller.
				return (OrientationInfo) clone();
			} catch (CloneNotSupportedException e) {
				return null;
			}
		}

		@Override
		public boolean equals(Object obj) {
			if ((obj instanceof OrientationInfo)) {
				// Compares rounded values, so a pivot x of 10.4 equals one of 10.0, since both
				// round to 10.
				return this == obj || (MathKt.roundToInt(getPivot().x) == MathKt.roundToInt(((OrientationInfo) obj).getPivot().x) && MathKt.roundToInt(getPivot().y) == MathKt.roundToInt(((OrientationInfo) obj).getPivot().y) && MathKt.roundToInt(getUndisclosedSize().height) == MathKt.roundToInt(((OrientationInfo) obj).getUndisclosedSize().height) && MathKt.roundToInt(getUndisclosedSize().width) == MathKt.roundToInt(((OrientationInfo) obj).getUndisclosedSize().width));
			}
			return false;
		}

		public final Point getPivot() {
			assertThread();
			Point point = this._point;
			if (point != null) {
				return point;
			}
			Intrinsics.throwUninitializedPropertyAccessException("_point");
			throw null;
		}

		public final Size getUndisclosedSize() {
			assertThread();
			Size size = this._undisclosedSize;
			if (size != null) {
				return size;
			}
			Intrinsics.throwUninitializedPropertyAccessException("_undisclosedSize");
			throw null;
		}

		@Override
		public int hashCode() {
			return (getPivot().hashCode() * 31) + getUndisclosedSize().hashCode();
		}

		public final void seal() {
			this.isSealed = true;
		}

		/**
		 * The thread is checked before the seal; once sealed, either setter throws
		 * IllegalStateException.
		 */
		public final void setPivot(Point value) {
			Intrinsics.checkNotNullParameter(value, "value");
			assertThread();
			assertSeal();
			this._point = value;
		}

		public final void setUndisclosedSize(Size value) {
			Intrinsics.checkNotNullParameter(value, "value");
			assertThread();
			assertSeal();
			this._undisclosedSize = value;
		}

		@Override
		public String toString() {
			// Locale.US fixes the decimal separator, e.g. pivotX=12.500000, whatever the default
			// locale is.
			String format = String.format(Locale.US, "pivotX=%f, pivotY=%f", getPivot().x, getPivot().y);
			Intrinsics.checkNotNullExpressionValue(format, "java.lang.String.format(locale, format, *args)");
			return format;
		}
	}
}
