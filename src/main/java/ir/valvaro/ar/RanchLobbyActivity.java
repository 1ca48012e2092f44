/*
 * Shows one of two pages for the local multiplayer ranch game. The home page hosts a room (a
 * RanchHost plus a foreground RanchService) or joins one (a RanchClient built from a typed IP and
 * 8-digit pin). The room page shows the session as RanchSession reports it. While the activity is
 * resumed, a Handler runnable calls update() every 300 ms and redraws the details, status and
 * player list from RanchSession.state(). On the host, the room page also collects the match
 * settings into a RanchConfig and passes them to RanchSession.host. Game objects live in
 * RanchSession's static fields, so the activity only reads them or replaces them.
 */
package ir.valvaro.ar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Locale;

public final class RanchLobbyActivity extends Activity {
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the activity, so
     * refresh runs on that thread and can touch the views directly.
     */
    private final Handler handler = new Handler();

    private TextView details;
    private TextView status;
    private TextView players;
    private Button camera;
    /**
     * update() checks this flag first, so polling never writes to room views that the home page
     * has already detached. onBackPressed also uses it to decide whether back means leaving the
     * room.
     */
    private boolean showingRoom;

    private EditText units;
    private EditText trees;
    private EditText barrels;
    private EditText bots;
    private EditText animalsMin;
    private EditText animalsMax;
    private Spinner difficulty;
    private Button scaleButton;
    /**
     * These stay null unless the master room was built, so update() treats a non-null start as the
     * signal that host controls exist. leave() clears start and again before going home.
     */
    private Button start;
    private Button again;

    /**
     * Loaded from preferences in onCreate with 2 as the fallback. It is only written when the size
     * dialog is confirmed.
     */
    private float selectedScale = 2f;
    /**
     * Non-null only while the size dialog is open, so the lifecycle methods pause and resume the
     * preview only in that window.
     */
    private RanchScaleView sizePreview;

    /**
     * Each run schedules the next one, forming one 300 ms chain. onResume starts the chain and
     * onPause removes the pending callback to stop it.
     */
    private final Runnable refresh = new Runnable() {
        public void run() {
            update();
            handler.postDelayed(this, 300);
        }
    };

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Ui.window(this);
        // Restores the scale before any page is built, so scaleLabel() shows the stored value.
        selectedScale = getPreferences(MODE_PRIVATE).getFloat("worldScale", 2f);
        // A recreated activity whose session still has a snapshot or a client goes straight back
        // to the room page instead of the join form.
        if (RanchSession.state() == null && RanchSession.client == null) home();
        else room();
    }

    /**
     * Every call builds a new view tree and sets it as the content, so view references kept from
     * the previous page no longer reach the screen. Callers fill the returned column.
     */
    private LinearLayout page(String title) {
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(0xFFF5F1E7);
        LinearLayout root = Ui.column(this);
        int pad = Ui.dp(this, 22);
        root.setPadding(pad, pad, pad, pad);
        scroll.addView(root);
        setContentView(scroll);
        root.addView(Ui.text(this, title, 25, 0xFF253E34, true));
        Ui.gap(root, 12);
        return root;
    }

    private void paragraph(LinearLayout root, String text) {
        TextView view = Ui.text(this, text, 15, 0xFF4B584E, false);
        view.setLineSpacing(Ui.dp(this, 5), 1f);
        root.addView(view);
        Ui.gap(root, 10);
    }

    /**
     * The input type set here is only a default. home() overrides it for the IP field after
     * creation.
     */
    private EditText field(LinearLayout root, String label, String value, boolean numeric) {
        root.addView(Ui.text(this, label, 13, 0xFF566354, true));
        EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setText(value);
        input.setTextSize(16);
        input.setInputType(numeric ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT);
        input.setTextColor(0xFF253E34);
        root.addView(input, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                Ui.dp(this, 48)));
        return input;
    }

    /**
     * Buttons are full width and 48 dp tall with a 10 dp top gap. The given Runnable runs on every
     * click.
     */
    private Button action(LinearLayout root, String label, final Runnable run) {
        Button button = Ui.button(this, label, true);
        button.setBackground(Ui.round(0xFF35654D, 12, this));
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 48));
        layout.topMargin = Ui.dp(this, 10);
        root.addView(button, layout);
        button.setOnClickListener(view -> run.run());
        return button;
    }

    private void error(String text) {
        new AlertDialog.Builder(this).setMessage(text).setPositiveButton("باشه", null).show();
    }

    private void home() {
        showingRoom = false;
        LinearLayout root = page("مزرعه‌های کابویی AR");
        paragraph(root, "یک میدان کوچک روی کف واقعی؛ یک تا ده نفر روی یک وای‌فای یا هات‌اسپات. هر گوشی باید ARCore داشته باشد. همهٔ بازیکنان کنار یک زمین صاف و خالی بایستند.");
        EditText name = field(root, "نام بازیکن", getPreferences(MODE_PRIVATE).getString("name", "بازیکن"), false);
        action(root, "ساخت اتاق • من مسترم", () -> {
            try {
                // The name is saved before the host is created, so it persists even if hosting
                // fails afterwards.
                getPreferences(MODE_PRIVATE).edit().putString("name", name.getText().toString()).apply();
                RanchSession.host = new RanchHost(name.getText().toString(), RanchWire.PORT);
                // If the foreground service cannot start, the host assigned just above is shut
                // down through RanchSession.stop. The rethrown IllegalStateException then reaches
                // the outer catch, which shows its message.
                try { startForegroundService(new Intent(this, RanchService.class)); }
                catch (RuntimeException blocked) {
                    RanchSession.stop(this);
                    throw new IllegalStateException("میزبانی پس‌زمینه فعال نشد؛ برنامه را دوباره باز کن");
                }
                room();
            } catch (Exception exception) { error("اتاق ساخته نشد: " + exception.getMessage()); }
        });
        Ui.gap(root, 22);
        paragraph(root, "ورود به اتاق مستر");
        EditText ip = field(root, "IP مستر", getPreferences(MODE_PRIVATE).getString("ip", ""), false);
        ip.setInputType(InputType.TYPE_CLASS_PHONE);
        ip.setTextDirection(View.TEXT_DIRECTION_LTR);
        EditText code = field(root, "رمز ۸ رقمی", "", true);
        action(root, "اتصال به مستر", () -> {
            try {
                // Both inputs pass through PhoneProtocol.digits before use, so the pin check and
                // the saved IP work on the normalised text.
                String address = PhoneProtocol.digits(ip.getText().toString());
                String pin = PhoneProtocol.digits(code.getText().toString());
                // The pin is checked after digits() normalisation and must be exactly eight
                // ASCII digits.
                if (!pin.matches("[0-9]{8}")) throw new IllegalArgumentException("رمز باید ۸ رقم باشد");
                RanchSession.client = new RanchClient(PhoneProtocol.localAddress(address), RanchWire.PORT,
                        pin, name.getText().toString(), RanchSession.route(this));
                // The IP and name are stored only after the RanchClient constructor returns, so a
                // failed attempt leaves the last working IP in preferences.
                getPreferences(MODE_PRIVATE).edit().putString("ip", address)
                        .putString("name", name.getText().toString()).apply();
                room();
            } catch (Exception exception) { error(exception.getMessage()); }
        });
        paragraph(root, "برای بازی یک‌نفره اتاق بساز؛ یک حریف رایانه‌ای خودکار اضافه می‌شود. ورودی تفنگ و کنترلر در این بازی وجود ندارد؛ نیروها با لمس فرمان می‌گیرند.");
    }

    private void room() {
        showingRoom = true;
        // The title and the extra settings depend on RanchSession.master(), so the same method
        // builds both the host room and the guest room.
        LinearLayout root = page(RanchSession.master() ? "اتاق مستر" : "اتاق بازیکن");
        details = Ui.text(this, "", 17, 0xFF253E34, true);
        details.setTextIsSelectable(true);
        root.addView(details);
        status = Ui.text(this, "در حال اتصال…", 15, 0xFF966D2C, false);
        root.addView(status);
        players = Ui.text(this, "", 15, 0xFF47544B, false);
        root.addView(players);
        Ui.gap(root, 12);
        if (RanchSession.master()) {
            paragraph(root, "تا همه وارد نشده‌اند زمین را نساز. هنگام مسابقه، حتی پس از حذف، مستر باید میزبان بماند.");
            // These fields start with default text. The ranges in the labels are not checked here;
            // the start button passes the numbers on to RanchConfig.validate().
            units = field(root, "کابویی برای هر تیم • ۲ تا ۱۲", "6", true);
            trees = field(root, "درخت • ۰ تا ۸۰", "28", true);
            barrels = field(root, "بشکه • ۰ تا ۴۰", "12", true);
            bots = field(root, "تیم رایانه‌ای اضافی • ۰ تا ۹", "0", true);
            animalsMin = field(root, "کمترین حیوان در هر مزرعه • ۷ تا ۱۴", "7", true);
            animalsMax = field(root, "بیشترین حیوان در هر مزرعه • ۷ تا ۱۴", "14", true);
            paragraph(root, "برای تعداد ثابت، دو عدد حیوان را یکسان بگذار. برای تعداد تصادفی، یک بازه انتخاب کن.");
            difficulty = new Spinner(this);
            difficulty.setAdapter(new ArrayAdapter<>(this,
                    android.R.layout.simple_spinner_dropdown_item, new String[]{
                            "رایانه: ضعیف • فرصت بیشتر", "رایانه: متوسط", "رایانه: قوی"}));
            root.addView(difficulty);
            scaleButton = action(root, scaleLabel(), this::sizeDialog);
            start = action(root, "بستن ورود و ساخت زمین تصادفی", () -> {
                try {
                    RanchConfig requested = new RanchConfig();
                    requested.units = number(units); requested.trees = number(trees); requested.barrels = number(barrels);
                    requested.bots = number(bots); requested.animalsMin = number(animalsMin);
                    requested.animalsMax = number(animalsMax);
                    // The spinner position (0, 1 or 2) is stored as the difficulty. update() later
                    // reads it back as an index into a three-name array.
                    requested.difficulty = difficulty.getSelectedItemPosition();
                    requested.scale = selectedScale; requested.validate();
                    // Any parse or validation exception lands in the catch below. A message-less
                    // exception gets a generic prompt instead of an empty dialog.
                    RanchSession.host.begin(requested);
                } catch (Exception exception) {
                    error(exception.getMessage() == null ? "عددها را بررسی کن" : exception.getMessage());
                }
            });
            again = action(root, "مسابقهٔ تازه با همین بازیکنان", () -> RanchSession.host.lobby());
        }
        camera = action(root, "باز کردن دوربین و تعیین زمین", () ->
                startActivity(new Intent(this, RanchActivity.class)));
        action(root, "خروج از اتاق", this::leave);
        paragraph(root, "پس از ساخت زمین، همه یک نقطهٔ مشترک و سپس یک نقطهٔ دوم در جهت مشترک روی کف انتخاب می‌کنند. نقطه‌ها باید ۳۰ سانتی‌متر تا ۳ متر فاصله داشته باشند. لمس «آماده‌ام» برای همه لازم است.");
        // Filled immediately so the new page does not stay blank until the next refresh tick.
        update();
    }

    private String scaleLabel() {
        // Locale.US keeps the decimal separator a dot whatever the device locale.
        return String.format(Locale.US, "اندازه با پیش‌نمایش کابویی • %.1f برابر", selectedScale);
    }

    private void sizeDialog() {
        LinearLayout root = Ui.column(this);
        root.setPadding(Ui.dp(this, 14), Ui.dp(this, 8), Ui.dp(this, 14), Ui.dp(this, 8));
        sizePreview = new RanchScaleView(this, selectedScale);
        root.addView(sizePreview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                Ui.dp(this, 230)));
        TextView value = Ui.text(this, "", 15, 0xFF253E34, true);
        root.addView(value);
        // progress 0..35 maps to a scale of 0.5..4.0 in steps of 0.1
        SeekBar seek = new SeekBar(this);
        seek.setMax(35);
        // Inverse of the mapping below. For example, scale 2.0 gives round(1.5 × 10) = 15, and
        // progress 15 gives 0.5 + 1.5 = 2.0.
        seek.setProgress(Math.round((selectedScale - .5f) * 10f));
        root.addView(seek, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                Ui.dp(this, 44)));
        // A one-element array so the listener and the dialog button can share and change the
        // pending value. Cancelling leaves selectedScale untouched.
        float[] current = {selectedScale};
        Runnable apply = () -> {
            // The base height is 4.5 cm multiplied by the pending scale. At 2.0 the label reads
            // 9.0 cm.
            value.setText(String.format(Locale.US, "%.1f برابر • قد پایهٔ کابویی %.1f سانتی‌متر",
                    current[0], 4.5f * current[0]));
        };
        apply.run();
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean user) {
                current[0] = .5f + progress / 10f;
                sizePreview.size = current[0];
                apply.run();
            }
            public void onStartTrackingTouch(SeekBar seekBar) {}
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        paragraph(root, "با تأیید، تمام زمین، خانه‌ها، حیوانات و کابویی‌ها به همین نسبت برای همه تغییر می‌کنند. زوم داخل بازی جداست. پیش‌فرض: دو برابر نسخهٔ قبلی.");
        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("اندازهٔ واقعی میدان")
                .setView(scroll)
                .setNegativeButton("لغو", null)
                .setPositiveButton("تأیید اندازهٔ همه", (ignored, which) -> {
                    selectedScale = current[0];
                    getPreferences(MODE_PRIVATE).edit().putFloat("worldScale", selectedScale).apply();
                    scaleButton.setText(scaleLabel());
                }).create();
        // Runs on confirm, cancel or outside touch alike. It pauses the preview and drops the
        // reference, so onPause and onResume stop forwarding to a view that is gone.
        dialog.setOnDismissListener(ignored -> {
            if (sizePreview != null) {
                sizePreview.onPause();
                sizePreview = null;
            }
        });
        dialog.show();
    }

    /**
     * Digits are normalised first. Empty or overlong input makes parseInt throw, and the start
     * button's catch reports it.
     */
    private int number(EditText input) {
        return Integer.parseInt(PhoneProtocol.digits(input.getText().toString()));
    }

    private void update() {
        if (!showingRoom) return;
        RanchSnapshot snapshot = RanchSession.state();
        StringBuilder head = new StringBuilder();
        if (RanchSession.master()) head.append("IP مستر:\n").append(RanchSession.addresses())
                .append("\nرمز: ").append(RanchSession.host.code);
        else head.append("شناسهٔ شما: ").append(RanchSession.me() < 0 ? "…" : RanchSession.me() + 1);
        String shown = head.toString();
        // The text is replaced only when it differs, so a selection the user made in the
        // selectable details is not reset every 300 ms.
        if (!shown.contentEquals(details.getText())) details.setText(shown);
        // Without a snapshot there is nothing to list, so the session status is shown and the
        // camera stays disabled.
        if (snapshot == null) {
            status.setText(RanchSession.status());
            camera.setEnabled(false);
            return;
        }
        // Stale data shows the session status. Otherwise a non-empty server message wins, and
        // otherwise the text is picked by phase index 0 to 4. The countdown is rounded up, so 2.3
        // seconds shows as 3.
        status.setText(!RanchSession.fresh() ? RanchSession.status() :
                !snapshot.message.isEmpty() ? snapshot.message :
                new String[]{"ورود باز است • " + snapshot.connected() + " نفر",
                        "دوربین را باز کن؛ تعیین زمین • " + snapshot.ready() + " آماده",
                        "شروع تا " + (int) Math.ceil(snapshot.countdown) + "…",
                        "مسابقه در جریان است", "مسابقه تمام شد"}[snapshot.phase]);
        StringBuilder names = new StringBuilder();
        for (RanchSnapshot.Slot slot : snapshot.slots) {
            // Empty slots are skipped. Slot id 0 is labelled as the master, and the same id
            // indexes world.teams below.
            if (slot == null) continue;
            names.append(slot.id == 0 ? "مستر: " : "بازیکن: ").append(slot.name)
                    .append(slot.connected ? " • متصل" : " • ارتباط قطع");
            if (slot.ready) names.append(" • آماده");
            if (snapshot.world != null && snapshot.world.teams[slot.id] != null
                    && snapshot.world.teams[slot.id].eliminated) names.append(" • تماشاچی");
            names.append('\n');
        }
        // Bot teams have no slot, so they are listed separately from the team array.
        if (snapshot.world != null) for (RanchWorld.Team team : snapshot.world.teams)
            if (team != null && team.bot) names.append(team.name).append(" • رایانه\n");
        if (snapshot.world != null) {
            int trees = 0;
            int barrels = 0;
            for (RanchWorld.Prop prop : snapshot.world.props) {
                if (prop.type == RanchWorld.TREE) trees++;
                if (prop.type == RanchWorld.BARREL) barrels++;
            }
            // The outline extent is multiplied by the configured scale. For example, an extent of
            // 1.5 by 1.0 at scale 2 prints "3.0 × 2.0".
            float[] extent = RanchTerrain.extent(snapshot.world.outline);
            names.append("زمین: ").append(trees).append(" درخت، ")
                    .append(barrels).append(" بشکه • حدود ")
                    .append(String.format(Locale.US, "%.1f × %.1f",
                            extent[0] * snapshot.config.scale, extent[1] * snapshot.config.scale))
                    .append(" متر\nاندازهٔ همه: ")
                    .append(String.format(Locale.US, "%.1f×", snapshot.config.scale))
                    .append(" • رایانه: ").append(new String[]{"ضعیف", "متوسط", "قوی"}[snapshot.config.difficulty]);
        }
        players.setText(names);
        // The camera opens only after the lobby phase and only while the session reports fresh
        // data.
        camera.setEnabled(snapshot.phase > RanchSnapshot.LOBBY && RanchSession.fresh());
        if (start != null) {
            start.setVisibility(snapshot.phase == RanchSnapshot.LOBBY ? View.VISIBLE : View.GONE);
            again.setVisibility(snapshot.phase == RanchSnapshot.OVER ? View.VISIBLE : View.GONE);
            // All host inputs are editable only in the lobby phase. The start button is shown in
            // the lobby and the replay button only once the match is over.
            for (EditText input : new EditText[]{units, trees, barrels, bots, animalsMin, animalsMax})
                input.setEnabled(snapshot.phase == RanchSnapshot.LOBBY);
            difficulty.setEnabled(snapshot.phase == RanchSnapshot.LOBBY);
            scaleButton.setEnabled(snapshot.phase == RanchSnapshot.LOBBY);
        }
    }

    private void leave() {
        // A master that RanchSession reports as locked cannot leave, and gets an explanation
        // instead.
        if (RanchSession.lockedMaster()) {
            error("مستر تا پایان مسابقه باید بماند؛ حتی اگر تماشاچی شده باشد. می‌توانی دوباره دوربین را باز کنی.");
            return;
        }
        RanchSnapshot snapshot = RanchSession.state();
        // Stops the session and clears the host-only button references before rebuilding the home
        // page.
        Runnable done = () -> { RanchSession.stop(this); start = null; again = null; home(); };
        // Confirmation is asked only for a non-master player with an assigned slot, a world, a
        // phase strictly between LOBBY and OVER, and a team not yet eliminated. Every other case
        // leaves at once.
        if (snapshot == null || snapshot.phase <= RanchSnapshot.LOBBY || snapshot.phase >= RanchSnapshot.OVER || RanchSession.master()
                || snapshot.world == null || RanchSession.me() < 0
                || snapshot.world.teams[RanchSession.me()].eliminated) done.run();
        else new AlertDialog.Builder(this)
                .setMessage("با خروج، نیروهایت حذف می‌شوند. بقیهٔ بازیکنان ادامه می‌دهند.")
                .setNegativeButton("ماندن", null)
                .setPositiveButton("خروج", (ignored, which) -> done.run()).show();
    }

    @Override
    public void onBackPressed() {
        // In the room, back goes through the same checks as the leave button instead of finishing
        // the activity.
        if (showingRoom) leave();
        else super.onBackPressed();
    }

    @Override
    protected void onPause() {
        // Stops the refresh chain so no updates run while the activity is not in the foreground.
        handler.removeCallbacks(refresh);
        if (sizePreview != null) sizePreview.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (sizePreview != null) sizePreview.onResume();
        // Restarts polling. The first update runs on the next loop turn, not after 300 ms.
        handler.post(refresh);
    }
}
