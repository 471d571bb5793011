/*
 * Fills one weather-station row in a list: a styled description, temperature or a progress
 * indicator, the radio state, a premium lock marker and an icon. Both a touch release on the radio
 * button and a click on the row report the adapter position through one optional callback, and the
 * row never changes its own checked state. The description is written by a shared static formatter
 * into a builder that each holder reuses, and a row is shown only when the text is non-empty.
 */
package yo.host.ui.weather;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import rs.lib.android.view.ViewUtil;

import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;
import kotlin.Unit;

import rs.lib.mp.unit.UnitFormatter;

import yo.app.R;
import yo.host.HostApp;
import yo.host.model.HostModelState;
import yo.host.ui.weather.currentsettings.TemperatureInfo;
import yo.host.ui.weather.currentsettings.WeatherSourceItem;
import yo.host.ui.weather.currentsettings.WeatherStation;

public final class ReportWeatherViewHolder extends BaseWeatherViewHolder {
    @NonNull
    public static final ReportWeatherViewHolder.DescriptionFormatter formatter = new ReportWeatherViewHolder.DescriptionFormatter();

    @Nullable
    private Function1<? super Integer, Unit> onItemClick;

    @NonNull
    private final SpannableStringBuilder description = new SpannableStringBuilder();

    public ReportWeatherViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    @Override
    @SuppressLint({"ClickableViewAccessibility"})
    public void bind(int position, @NonNull WeatherSourceItem item) {
        super.bind(position, item);
        if (!(item instanceof WeatherStation)) {
            throw new IllegalStateException("Check failed.");
        }
        WeatherStation ws = (WeatherStation) item;
        this.bindDescription(ws);
        boolean hasDescription = this.description.length() > 0;
        ViewUtil.setVisible(this.descriptionView(), hasDescription);
        if (hasDescription) {
            this.descriptionView().setText(this.description);
        }

        TemperatureInfo temperature = item.getTemperature();
        boolean hasTemperature;
        // A temperature object whose text is null or blank counts as no temperature.
        if (temperature == null) {
            hasTemperature = false;
        } else {
            String tempText = temperature.text;
            hasTemperature = !(tempText == null || StringsKt.isBlank(tempText));
        }
        // Progress shows only while the temperature object is missing, so an object with blank
        // text shows neither progress nor a temperature.
        ViewUtil.setVisible(this.progressView(), item.getTemperature() == null);
        ViewUtil.setVisible(this.temperatureView(), hasTemperature);
        ViewUtil.setVisible(this.weatherIconView(), hasTemperature);
        TemperatureInfo shownTemperature = item.getTemperature();
        if (shownTemperature != null) {
            this.temperatureView().setText(shownTemperature.text);
            this.weatherIconView().setImageResource(shownTemperature.iconId);
        }

        this.radioButton().setChecked(item.isSelected());
        this.radioButton().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Action 1 is ACTION_UP, so one tap gives one callback; returning true consumes
                // every event, so the radio never toggles itself and its state comes only from
                // item.isSelected on bind.
                if (event.getAction() == 1) {
                    Function1<Integer, Unit> listener = ReportWeatherViewHolder.this.getOnItemClick();
                    if (listener != null) {
                        listener.invoke(ReportWeatherViewHolder.this.getBindingAdapterPosition());
                    }
                }

                return true;
            }
        });
        this.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View it) {
                Function1<Integer, Unit> listener = ReportWeatherViewHolder.this.getOnItemClick();
                if (listener != null) {
                    listener.invoke(ReportWeatherViewHolder.this.getBindingAdapterPosition());
                }
            }
        });
        HostModelState state = HostApp.getInstance().getModel().getServerState();
        // A row is locked only when the station is premium and the app is not the premium edition.
        boolean locked = ws.isPremium() && !state.isPremiumEdition();
        ViewUtil.setVisible(this.lockedView(), locked);
        Drawable icon;
        // An icon id of 0 clears the icon, so a recycled row does not keep the previous row's
        // image.
        if (ws.getIconId() == 0) {
            icon = null;
        } else {
            icon = ViewUtil.getDrawable(this.itemView, ws.getIconId());
        }

        this.iconView().setImageDrawable(icon);
    }

    private void bindDescription(WeatherStation ws) {
        this.description.clear();
        formatter.formatDescription(this.description, ws);
    }

    private ImageView iconView() {
        return this.itemView.findViewById(R.id.icon);
    }

    private View lockedView() {
        return this.itemView.findViewById(R.id.locked);
    }

    private View progressView() {
        return this.itemView.findViewById(R.id.progress);
    }

    private RadioButton radioButton() {
        return this.itemView.findViewById(R.id.radio);
    }

    private TextView temperatureView() {
        return this.itemView.findViewById(R.id.temperature);
    }

    private ImageView weatherIconView() {
        return this.itemView.findViewById(R.id.weather_icon);
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public final Function1<Integer, Unit> getOnItemClick() {
        // The cast narrows the stored callback type to the Integer form that callers invoke.
        return (Function1<Integer, Unit>) this.onItemClick;
    }

    public final void setOnItemClick(@Nullable Function1<? super Integer, Unit> onItemClick) {
        this.onItemClick = onItemClick;
    }

    public static final class DescriptionFormatter {
        private DescriptionFormatter() {
        }

        /**
         * Joins title and subtitle with a space and adds the distance after " - ". For example,
         * title "Airport", subtitle "Rain" and 2.5 km give "Airport Rain - " followed by the
         * formatted 2500.
         */
        public final CharSequence formatDescription(@NonNull SpannableStringBuilder stringBuilder, @NonNull WeatherStation item) {
            stringBuilder.clear();
            CharSequence title = item.getTitle();
            if (title != null) {
                stringBuilder.append(title);
            }

            String conditionText = item.getSubtitle();
            if (conditionText != null) {
                if (stringBuilder.length() > 0) {
                    stringBuilder.append(" ");
                }

                stringBuilder.append(conditionText);
                if (item.isSubtitleBold()) {
                    // Style 1 is Typeface.BOLD and flag 33 is SPAN_EXCLUSIVE_EXCLUSIVE; the span
                    // covers only the subtitle characters just appended.
                    StyleSpan span = new StyleSpan(1);
                    stringBuilder.setSpan(span, stringBuilder.length() - conditionText.length(), stringBuilder.length(), 33);
                }
            }

            // NaN means no distance is known, so the distance part and its separator are left out.
            if (!Float.isNaN(item.getDistanceKm())) {
                // The value is converted from kilometres to metres before it is formatted as a
                // distance.
                String distanceText = UnitFormatter.formatValue("distance", item.getDistanceKm() * 1000, true);
                if (stringBuilder.length() > 0) {
                    stringBuilder.append(" - ");
                }

                stringBuilder.append(distanceText);
            }

            return stringBuilder;
        }
    }
}
