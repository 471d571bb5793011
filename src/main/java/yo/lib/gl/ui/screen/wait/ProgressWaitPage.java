/*
 * A wait-screen page that shows a location title, the current temperature and weather icon, and a
 * progress bar with a task label while the screen's task runs. The constructor builds the children
 * once. doAttach subscribes to the moment model, the location and the current task, then refreshes
 * everything; doDetach undoes those subscriptions. Listener callbacks route changes into the
 * reflect and update methods. Several of these call invalidate so that doLayout stacks the title,
 * temperature and icon from near the middle down, and pins the progress bar, task label and
 * branding text near the bottom. doTaskChange moves the task listeners from the old task to the
 * new one.
 */
package yo.lib.gl.ui.screen.wait;

import app.Constants;
import rs.lib.mp.Log2;

import rs.lib.mp.display.text.TextField;
import rs.lib.mp.ui.control.ProgressBar;

import yo.lib.mp.model.weather.WeatherFormatter;

import rs.lib.mp.screen.ScreenInfo;
import rs.lib.mp.display.Stage;
import rs.lib.mp.display.DisplayContainer;
import rs.lib.mp.display.SubTexture;
import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventDispatcher;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.locale.Localization;
import rs.lib.mp.task.Task;

import yo.lib.gl.ui.weather.WeatherIcon;
import yo.lib.mp.model.location.Location;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationModel;
import yo.lib.mp.model.location.moment.MomentModel;

public final class ProgressWaitPage extends WaitScreenPage {
    /**
     * Owned by this page: created in the constructor and disposed in doDispose.
     */
    private Location location;
    /**
     * Built on the location above and enabled only between doAttach and doDetach.
     */
    private MomentModel momentModel;
    /**
     * Stays null until reflectWeather first runs with a location id, so every reader checks for
     * null.
     */
    private WeatherIcon weatherIcon;
    private final ProgressBar progressIndicator;
    private final TextField titleTxt;
    private final TextField temperatureTxt;
    private final TextField yowindowTxt;
    private final TextField taskLabelTxt;
    private final DisplayContainer weatherContainer;
    /**
     * Used only in the attach/detach log lines: it goes up on attach and down on detach.
     */
    private int counter;
    /**
     * Localization key shown as the title while the location has no info; empty until
     * setDefaultMessage is called.
     */
    private String defaultMessage = "";

    private final EventListener<DeltaEvent> onMomentModelChange = new EventListener<DeltaEvent>() {
        @Override
        public void onEvent(DeltaEvent e) {
            reflectWeather();
        }
    };

    private final EventListener<Event> onLocationChange = new EventListener<Event>() {
        @Override
        public void onEvent(Event e) {
            updateTitle();
        }
    };

    private final EventListener<Event> onTaskProgress = new EventListener<Event>() {
        @Override
        public void onEvent(Event e) {
            reflectTaskProgress();
        }
    };

    /**
     * A new label changes the text width, so the label is re-centred at once instead of waiting
     * for doLayout. layoutTaskLabel throws without a stage, so this listener must only be
     * registered while attached.
     */
    private final EventListener<Event> onTaskLabelChange = new EventListener<Event>() {
        @Override
        public void onEvent(Event e) {
            reflectTaskLabel();
            layoutTaskLabel();
        }
    };

    /**
     * Ends with reflectTaskLabel, which throws if the screen has no task yet, so a task must exist
     * before this page is constructed.
     */
    public ProgressWaitPage(WaitScreen screen, LocationModel locationManager) {
        super(screen);
        location = new Location(locationManager, "progressWaitPage");
        momentModel = new MomentModel(this.location, "WaitScreen");
        this.titleTxt = new TextField(screen.getMediumFontStyle());
        this.titleTxt.setMaxWidth(250 * ScreenInfo.getScale());
        addChild(titleTxt);
        weatherContainer = new DisplayContainer();
        addChild(weatherContainer);
        temperatureTxt = new TextField(screen.getTemperatureFontStyle());
        // Placeholder until reflectWeather either sets a formatted temperature or clears it.
        temperatureTxt.setText("?");
        weatherContainer.addChild(temperatureTxt);
        yowindowTxt = new TextField(screen.getMediumFontStyle());
        yowindowTxt.setText(Localization.translate("YoWindow Weather"));
        yowindowTxt.setAlpha(0.7f);
        addChild(yowindowTxt);
        taskLabelTxt = new TextField(screen.getMediumFontStyle());
        taskLabelTxt.setAlpha(0.7f);
        addChild(taskLabelTxt);
        this.progressIndicator = new ProgressBar();
        progressIndicator.setColor(0x498cc9);
        progressIndicator.setBackgroundColor(0x1f5d94);
        progressIndicator.setPadding(0.0f);
        addChild(progressIndicator);

        setInteractive(true);

        reflectTaskLabel();
    }

    /**
     * Uses the same rule as doLayout: centred horizontally, with its bottom 8 scaled units above
     * the bar's top. For example, page width 400 and label width 100 give x = floor(200 - 50) =
     * 150.
     */
    private final void layoutTaskLabel() {
        Stage stage = getStage();
        if (stage == null) {
            throw new IllegalStateException("Required value was null.");
        }
        float uiScale = stage.getUiManager().scale;
        TextField taskLabelTxt = this.taskLabelTxt;
        float labelX = (float) Math.floor(getWidth() / 2 - taskLabelTxt.getWidth() / 2);
        float labelY = (float) Math.floor(progressIndicator.getY() - 8 * uiScale - taskLabelTxt.getHeight());
        taskLabelTxt.setX(labelX);
        taskLabelTxt.setY(labelY);
    }

    /**
     * Falls back to the translated "Loading" plus "..." whenever the task has no label.
     */
    private final void reflectTaskLabel() {
        TextField taskLabelTxt = this.taskLabelTxt;
        String loading = Localization.translate("Loading") + "...";
        Task task = screen.getTask();
        if (task == null) {
            throw new IllegalStateException("Required value was null.");
        }
        String label = task.getLabel();
        taskLabelTxt.setText(label != null ? label : loading);
    }

    /**
     * The bar is hidden when there is no task or totalUnits is 0, which also keeps the division
     * below from dividing by zero. For example, units 30 of 120 give a fraction of 0.25 and
     * setProgress(25). Units 150 of 120 log a warning, are clamped to 120, and show 100.
     */
    private final void reflectTaskProgress() {
        Task task = screen.getTask();
        boolean visible = task != null && task.getTotalUnits() != 0;
        progressIndicator.setVisible(visible);
        if (!visible) return;

        if (task == null) {
            throw new IllegalStateException("Required value was null.");
        }
        float units = task.getUnits();
        if (units > task.getTotalUnits() && task.getTotalUnits() != -1) {
            Log2.warn("units > totalUnits, units=" + units + ", totalUnits=" + task.getTotalUnits() + ", task=" + task);
            units = task.getTotalUnits();
        }
        float fraction = units / task.getTotalUnits();
        progressIndicator.setProgress(fraction * 100);
    }

    /**
     * With no location id, the temperature text is emptied and any icon is hidden; doLayout then
     * skips both. Otherwise, the temperature and icon show only while the temperature is a number
     * and the weather has not expired.
     */
    private final void reflectWeather() {
        TextField temperatureTxt = this.temperatureTxt;
        if (location.getId() == null) {
            temperatureTxt.setText("");
            WeatherIcon weatherIcon = this.weatherIcon;
            if (weatherIcon != null) {
                weatherIcon.setVisible(false);
            }
            invalidate();
            return;
        }

        boolean visible = !Float.isNaN(momentModel.getWeather().temperature.getValue()) && !momentModel.getWeather().isExpired();
        temperatureTxt.setVisible(visible);
        if (visible) {
            WeatherFormatter formatter = WeatherFormatter.INSTANCE;
            // The leading space is part of the displayed text and is counted in its width when
            // centring.
            String s = " " + formatter.formatTemperature(momentModel.getWeather(), false, false);
            temperatureTxt.setText(s);
        }

        WeatherIcon weatherIcon = this.weatherIcon;
        if (weatherIcon == null) {
            // The icon is built from the large weather-icon textures on first need and lives
            // inside weatherContainer, so it hides along with that container.
            SubTexture[] textures = yo.lib.gl.ui.UiAssets.Companion.getInstance().getUiAtlas().getTextures("weather_icons_large");
            weatherIcon = new WeatherIcon(textures);
            this.weatherIcon = weatherIcon;
            weatherContainer.addChild(weatherIcon);
        }
        weatherIcon.setVisible(visible);
        if (visible) {
            weatherIcon.selectWeather(momentModel.getWeather(), momentModel.getMoment());
        }

        // The text and visibility changes alter sizes, so a fresh layout is requested.
        invalidate();
    }

    /**
     * Shows the translated default message until location info exists, then the display name, or
     * an empty title when the location hides its name.
     */
    private final void updateTitle() {
        LocationInfo info = location.getInfo();
        if (info == null) {
            TextField titleTxt = this.titleTxt;
            titleTxt.setText(Localization.translate(defaultMessage));
            return;
        }
        String s = info.getDisplayName();
        if (location.isNameHidden()) {
            s = "";
        }
        titleTxt.setText(s);
    }

    @Override
    protected void doAttach() {
        Log2.log("ProgressWaitPage.doAttach(), " + (counter++));
        invalidate();
        // The model is enabled before listening, and all three views are then refreshed directly,
        // so the page shows the current state even if no change event ever arrives.
        momentModel.setEnabled(true);
        momentModel.onChange.add(onMomentModelChange);
        location.onChange.add(onLocationChange);
        // Only the current task is hooked here; later task swaps are handled by doTaskChange.
        Task task = screen.getTask();
        if (task != null) {
            task.onProgressSignal.add(onTaskProgress);
            task.onLabelChangeSignal.add(onTaskLabelChange);
        }
        reflectTaskProgress();
        updateTitle();
        reflectWeather();
    }

    @Override
    protected void doDetach() {
        Log2.info("ProgressWaitPage.doDetach(), " + (counter--));
        // Mirrors doAttach, so repeated attach/detach cycles do not stack duplicate listeners.
        momentModel.onChange.remove(onMomentModelChange);
        location.onChange.remove(onLocationChange);
        momentModel.setEnabled(false);
        Task task = screen.getTask();
        if (task != null) {
            task.onProgressSignal.remove(onTaskProgress);
            task.onLabelChangeSignal.remove(onTaskLabelChange);
        }
    }

    @Override
    protected void doDispose() {
        // Disposes in reverse construction order: the moment model was built on the location.
        momentModel.dispose();
        location.dispose();
        super.doDispose();
    }

    @Override
    protected void doLayout() {
        // Layout is top-down, with y tracking the bottom of the last placed item. With uiScale 1,
        // height 600 and a title height of 30, the title goes at 600/2 - 30 - 8 - 64 = 198, and y
        // becomes 228. A temperature then lands at 236.
        Stage stage = getStage();
        if (stage == null) {
            throw new IllegalStateException("Required value was null.");
        }
        float uiScale = stage.getUiManager().scale;
        float gap = 8 * uiScale;

        TextField titleTxt = this.titleTxt;
        float titleX = (float) Math.floor(getWidth() / 2 - titleTxt.getWidth() / 2);
        titleTxt.setX(titleX);

        float y = Math.max(gap, getHeight() / 2 - titleTxt.getHeight() - gap - 64 * uiScale);
        titleTxt.setY((float) Math.floor(y));

        y += titleTxt.getHeight();

        boolean yowindowMode = Constants.isSmallScreen;
        // Despite its name, this flag is false only on small screens in landscape orientation,
        // which is the one case where the weather block is hidden.
        boolean landscape = !(yowindowMode && !stage.isPortraitOrientation());
        weatherContainer.setVisible(landscape);

        if (weatherContainer.isVisible()) {
            TextField temperatureTxt = this.temperatureTxt;
            // An empty temperature (no location id) takes no vertical space, so the icon moves up.
            if (!"".equals(temperatureTxt.getText())) {
                float temperatureX = (float) Math.floor(getWidth() / 2 - temperatureTxt.getWidth() / 2);
                temperatureTxt.setX(temperatureX);
                temperatureTxt.setY((float) Math.floor(y + gap));
                y = y + gap + temperatureTxt.getHeight();
            }

            WeatherIcon weatherIcon = this.weatherIcon;
            if (weatherIcon != null && weatherIcon.isVisible()) {
                // The icon is drawn at 1.4 times its size, so the scaled width is used for
                // centring.
                float k = 1.4f;
                float weatherX = (float) Math.floor(getWidth() / 2 - weatherIcon.getWidth() * k / 2);
                weatherIcon.setX(weatherX);
                weatherIcon.setY((float) Math.floor(y + gap));
                weatherIcon.setScaleX(k);
                weatherIcon.setScaleY(k);
                weatherIcon.setAlpha(0.8f);
                y += weatherIcon.getHeight();
            }
        }

        // progress
        ProgressBar progressIndicator = this.progressIndicator;
        // The bar spans the middle half of the width, is gap tall, and sits 15 scaled units above
        // the bottom. For example, width 400 gives x 100 and length 200.
        float progressX = getWidth() / 4;
        float progressY = getHeight() - 15 * uiScale;
        progressIndicator.setX(progressX);
        progressIndicator.setY(progressY);
        progressIndicator.setSize(getWidth() / 2, gap);

        TextField taskLabelTxt = this.taskLabelTxt;
        float labelY = progressY - taskLabelTxt.getHeight() - gap; // place task label on top of the progress
        taskLabelTxt.setX((float) Math.floor(getWidth() / 2 - taskLabelTxt.getWidth() / 2));
        taskLabelTxt.setY((float) Math.floor(labelY));

        // The branding text sits one gap above the task label, and both are anchored to the bar
        // rather than to the weather block.
        TextField yowindowTxt = this.yowindowTxt;
        yowindowTxt.setX((float) Math.floor(getWidth() / 2 - yowindowTxt.getWidth() / 2));
        yowindowTxt.setY((float) Math.floor(labelY - yowindowTxt.getHeight() - gap));
    }

    @Override
    protected void doTaskChange(Task newTask, Task oldTask) {
        if (oldTask != null) {
            EventDispatcher<Event> onProgressSignal = oldTask.onProgressSignal;
            if (onProgressSignal != null) {
                onProgressSignal.remove(onTaskProgress);
            }
        }

        if (oldTask != null) {
            oldTask.onLabelChangeSignal.remove(onTaskLabelChange);
        }

        if (newTask != null) {
            EventDispatcher<Event> onProgressSignal = newTask.onProgressSignal;
            if (onProgressSignal != null) {
                onProgressSignal.add(onTaskProgress);
            }
            newTask.onLabelChangeSignal.add(onTaskLabelChange);
            reflectTaskLabel();
        }
        reflectTaskProgress();

        invalidate();
    }

    public final void resetLocation() {
        location.reset();
    }

    public final void selectLocation(String id) {
        // Runs after the selection completes, so the title and weather reflect the new location
        // even while detached listeners are not firing.
        location.select(id, new Runnable() {
            @Override
            public void run() {
                updateTitle();
                reflectWeather();
            }
        });
    }

    public final String getDefaultMessage() {
        return defaultMessage;
    }

    /**
     * Does not refresh the title; the new message appears at the next updateTitle, for example on
     * attach or on a location change.
     */
    public final void setDefaultMessage(String value) {
        this.defaultMessage = value;
    }
}
