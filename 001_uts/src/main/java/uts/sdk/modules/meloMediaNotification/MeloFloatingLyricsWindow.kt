/*
 * Shows a draggable overlay window with the current lyric line, a close button, a lock toggle and
 * previous/play-pause/next controls. The singleton object keeps the window's views, layout params,
 * lock flag and drag anchor between calls. show builds and adds the panel once and then only
 * updates the text, while hide removes it and clears every reference. Touches on the panel, header
 * and lyric band all go to handleTouch, which moves the window unless locked and saves its
 * position and the lock flag to shared preferences. The play/pause icon is read from the JSON that
 * MeloPlayerBridge.getState returns, and syncPlaybackState can push it from any thread.
 */
package uts.sdk.modules.meloMediaNotification

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Looper
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.roundToInt
import org.json.JSONObject

/**
 * Being an object, all fields are process-wide, so there is at most one panel; every public call
 * works on that same state.
 */
internal object MeloFloatingLyricsWindow {
	private const val TAG = "MeloFloatingLyrics"
	private const val PREFS = "melo_floating_lyrics"
	private const val KEY_X = "x"
	private const val KEY_Y = "y"
	private const val KEY_LOCKED = "locked"

	private var windowManager: WindowManager? = null
	private var rootView: LinearLayout? = null
	private var lyricTextView: TextView? = null
	private var lockButton: IconButtonView? = null
	private var playPauseButton: IconButtonView? = null
	private var layoutParams: WindowManager.LayoutParams? = null
	/**
	 * Text last applied by update, used to skip re-animating identical text; hide resets it.
	 */
	private var lastText = ""
	/**
	 * Loaded from preferences in show before the panel is built, because buildControls picks the
	 * lock icon from it.
	 */
	private var locked = false
	/**
	 * Drag anchor: pointer raw coordinates and window x/y captured at ACTION_DOWN; ACTION_MOVE
	 * offsets from these.
	 */
	private var downRawX = 0f
	private var downRawY = 0f
	private var downX = 0
	private var downY = 0

	fun canShow(context: Context): Boolean {
		// Overlay permission only exists from API 23 (M); on older versions this returns true.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context)
	}

	/**
	 * Returns false when permission is missing or addView fails; on later calls with a live panel
	 * it skips building and only refreshes the text and buttons.
	 */
	fun show(context: Context, text: String): Boolean {
		// Everything the window keeps (views, window manager, preferences) is created from the
		// application context rather than the caller's.
		val appContext = context.applicationContext
		if (!canShow(appContext)) return false
		if (rootView == null) {
			windowManager = appContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
			// Must run before buildPanelView, since the lock button's initial icon and description
			// depend on this value.
			locked = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_LOCKED, false)
			val view = buildPanelView(appContext)
			val params = buildLayoutParams(appContext)
			rootView = view
			layoutParams = params
			// On failure every reference is cleared, so isShowing reports false and the next show
			// rebuilds from scratch.
			runCatching {
				windowManager?.addView(view, params)
			}.onFailure {
				Log.w(TAG, "add floating lyrics window failed", it)
				rootView = null
				lyricTextView = null
				playPauseButton = null
				lockButton = null
				layoutParams = null
				windowManager = null
				return false
			}
			// Posted so it runs after the first layout, when clampToScreen can use the measured
			// width and height instead of the computed defaults.
			view.post {
				val currentParams = layoutParams ?: return@post
				clampToScreen(appContext, currentParams)
				rootView?.let { panel ->
					runCatching { windowManager?.updateViewLayout(panel, currentParams) }
				}
			}
		}
		// On first show lyricTextView was just set by buildPanelView, so update does not return
		// early.
		update(text)
		updatePlayPauseButton()
		updateLockButton()
		return true
	}

	fun update(text: String) {
		val view = lyricTextView ?: return
		// Blank or whitespace-only text is replaced by the "instrumental" label.
		val nextText = text.trim().ifEmpty { meloPlayerText(view.context, "instrumental") }
		updatePlayPauseButton()
		// Skips only when both the remembered text and the displayed text match; the first update
		// after building still runs, because lastText is empty while the view already shows the
		// label.
		if (lastText == nextText && view.text?.toString() == nextText) return
		lastText = nextText
		// Cancelling first lets a rapid second update restart from the hidden state; the text then
		// fades in while sliding up 5dp over 180 ms.
		view.animate().cancel()
		view.alpha = 0f
		view.translationY = view.context.dp(5).toFloat()
		view.text = nextText
		view.animate()
			.alpha(1f)
			.translationY(0f)
			.setDuration(180)
			.start()
	}

	fun hide() {
		// No-op when not showing; a failing removeView is ignored and the state is cleared anyway.
		val surface = rootView ?: return
		runCatching { windowManager?.removeView(surface) }
		rootView = null
		lyricTextView = null
		playPauseButton = null
		lockButton = null
		layoutParams = null
		windowManager = null
		// Reset so the next show animates the text even if it is unchanged.
		lastText = ""
	}

	fun isShowing(): Boolean {
		return rootView != null
	}

	fun syncPlaybackState(isPlaying: Boolean) {
		val button = playPauseButton ?: return
		val icon = if (isPlaying) FloatingIcon.PAUSE else FloatingIcon.PLAY
		// Callers may be off the main thread, and setIcon invalidates the view, so off-thread
		// calls are posted to the button's UI queue.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			button.setIcon(icon)
		} else {
			button.post { button.setIcon(icon) }
		}
	}

	private fun buildPanelView(context: Context): LinearLayout {
		return LinearLayout(context).apply {
			orientation = LinearLayout.VERTICAL
			gravity = Gravity.CENTER
			setPadding(context.dp(16), context.dp(10), context.dp(16), context.dp(8))
			background = buildPanelBackground(context)
			elevation = context.dp(9).toFloat()

			// Vertical layout: 30dp header, lyric band taking all remaining height via weight 1,
			// then 48dp controls.
			addView(buildHeader(context), LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				context.dp(30)
			))

			// lyricTextView is assigned as a side effect here; update and show depend on it being
			// set.
			lyricTextView = buildLyricTextView(context).also { lyric ->
				addView(lyric, LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					0,
					1f
				).apply {
					topMargin = context.dp(6)
					bottomMargin = context.dp(4)
				})
			}

			addView(buildControls(context), LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				context.dp(48)
			))

			// The root, header and lyric band share handleTouch so a drag can start on any of
			// them; the icon buttons are clickable, so touches on them go to their click handling
			// instead.
			setOnTouchListener { _, event -> handleTouch(context, event) }
		}
	}

	private fun buildHeader(context: Context): LinearLayout {
		return LinearLayout(context).apply {
			orientation = LinearLayout.HORIZONTAL
			gravity = Gravity.CENTER_VERTICAL
			setOnTouchListener { _, event -> handleTouch(context, event) }

			addView(buildLogoView(context), LinearLayout.LayoutParams(
				context.dp(26),
				context.dp(26)
			).apply {
				rightMargin = context.dp(9)
			})

			// Title takes the width left between logo and close button via weight 1.
			addView(TextView(context).apply {
				text = meloPlayerText(context, "floating_lyrics")
				textSize = 14f
				typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
				setTextColor(Color.argb(218, 255, 255, 255))
				maxLines = 1
				ellipsize = TextUtils.TruncateAt.END
				gravity = Gravity.CENTER_VERTICAL
				includeFontPadding = false
				setShadowLayer(context.dp(1).toFloat(), 0f, context.dp(1).toFloat(), Color.argb(60, 0, 0, 0))
			}, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f))

			// Besides hiding the window, closing calls MeloPlaybackService.setLyricsActive(false).
			addView(buildIconButton(
				context,
				FloatingIcon.CLOSE,
				meloPlayerText(context, "close_floating_lyrics"),
				false,
				false
			) {
				hide()
				MeloPlaybackService.setLyricsActive(false)
			}, LinearLayout.LayoutParams(
				context.dp(48),
				LinearLayout.LayoutParams.MATCH_PARENT
			))
		}
	}

	private fun buildLogoView(context: Context): ImageView {
		return ImageView(context).apply {
			background = GradientDrawable().apply {
				shape = GradientDrawable.RECTANGLE
				cornerRadius = context.dp(8).toFloat()
				setColor(Color.argb(42, 255, 255, 255))
				setStroke(context.dp(1), Color.argb(34, 255, 255, 255))
			}
			setPadding(context.dp(2), context.dp(2), context.dp(2), context.dp(2))
			scaleType = ImageView.ScaleType.CENTER_CROP
			// getApplicationIcon can throw if the package is not found; the failure is ignored,
			// leaving only the rounded background.
			runCatching {
				setImageDrawable(context.packageManager.getApplicationIcon(context.packageName))
			}
		}
	}

	private fun buildLyricTextView(context: Context): TextView {
		return TextView(context).apply {
			text = meloPlayerText(context, "instrumental")
			textSize = 20f
			typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
			setTextColor(Color.argb(242, 255, 255, 255))
			setShadowLayer(context.dp(1).toFloat(), 0f, context.dp(1).toFloat(), Color.argb(118, 0, 0, 0))
			includeFontPadding = false
			gravity = Gravity.CENTER
			maxLines = 2
			ellipsize = TextUtils.TruncateAt.END
			setLineSpacing(context.dp(2).toFloat(), 1.02f)
			setPadding(
				context.dp(10),
				context.dp(4),
				context.dp(10),
				context.dp(4)
			)
			background = buildLyricBandBackground(context)
			setOnTouchListener { _, event -> handleTouch(context, event) }
		}
	}

	private fun buildControls(context: Context): LinearLayout {
		return LinearLayout(context).apply {
			orientation = LinearLayout.HORIZONTAL
			gravity = Gravity.CENTER_VERTICAL

			// Built from the current locked value; the accent is applied later by
			// updateLockButton.
			lockButton = buildIconButton(
				context,
				if (locked) FloatingIcon.LOCK else FloatingIcon.UNLOCK,
				meloPlayerText(context, if (locked) "lyrics_locked" else "lyrics_unlocked"),
				true,
				false
			) { toggleLocked(context) }
			addView(lockButton, LinearLayout.LayoutParams(
				context.dp(48),
				LinearLayout.LayoutParams.MATCH_PARENT
			))

			// Weighted middle group between the 48dp lock button and a 48dp empty spacer, so the
			// transport buttons stay centered in the panel.
			addView(LinearLayout(context).apply {
				orientation = LinearLayout.HORIZONTAL
				gravity = Gravity.CENTER
				addView(
					buildIconButton(
						context,
						FloatingIcon.PREVIOUS,
						meloPlayerText(context, "previous_track"),
						true,
						false
					) { MeloPlayerBridge.emitSystemPreviousRequest() },
					LinearLayout.LayoutParams(
						context.dp(48),
						LinearLayout.LayoutParams.MATCH_PARENT
					).apply { rightMargin = context.dp(12) }
				)
				playPauseButton = buildIconButton(
					context,
					if (isNativePlaying()) FloatingIcon.PAUSE else FloatingIcon.PLAY,
					meloPlayerText(context, "play_pause"),
					true,
					true
				) { togglePlayPause() }
				addView(
					playPauseButton,
					LinearLayout.LayoutParams(
						context.dp(48),
						LinearLayout.LayoutParams.MATCH_PARENT
					).apply { rightMargin = context.dp(12) }
				)
				addView(
					buildIconButton(
						context,
						FloatingIcon.NEXT,
						meloPlayerText(context, "next_track"),
						true,
						false
					) { MeloPlayerBridge.emitSystemNextRequest() },
					LinearLayout.LayoutParams(
						context.dp(48),
						LinearLayout.LayoutParams.MATCH_PARENT
					)
				)
			}, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f))

			// Spacer matching the lock button's width to balance the row.
			addView(View(context), LinearLayout.LayoutParams(
				context.dp(48),
				LinearLayout.LayoutParams.MATCH_PARENT
			))
			// Runs after lockButton and playPauseButton are assigned, so it applies the lock
			// accent and the current play state to the new buttons.
			updateLockButton()
			updatePlayPauseButton()
		}
	}

	private fun buildIconButton(
		context: Context,
		icon: FloatingIcon,
		description: String,
		filled: Boolean,
		primary: Boolean = false,
		onClick: () -> Unit
	): IconButtonView {
		return IconButtonView(context, icon, filled, primary).apply {
			contentDescription = description
			setOnClickListener { onClick() }
		}
	}

	private fun buildPanelBackground(context: Context): GradientDrawable {
		return GradientDrawable(
			GradientDrawable.Orientation.TL_BR,
			intArrayOf(
				Color.argb(178, 18, 20, 24),
				Color.argb(150, 12, 14, 18)
			)
		).apply {
			shape = GradientDrawable.RECTANGLE
			cornerRadius = context.dp(18).toFloat()
			setStroke(context.dp(1), Color.argb(38, 255, 255, 255))
		}
	}

	private fun buildLyricBandBackground(context: Context): GradientDrawable {
		return GradientDrawable(
			GradientDrawable.Orientation.LEFT_RIGHT,
			intArrayOf(
				Color.argb(10, 255, 255, 255),
				Color.argb(4, 255, 255, 255)
			)
		).apply {
			shape = GradientDrawable.RECTANGLE
			cornerRadius = context.dp(10).toFloat()
		}
	}

	/**
	 * TYPE_APPLICATION_OVERLAY on API 26+, TYPE_PHONE before. FLAG_NOT_FOCUSABLE keeps key input
	 * with the window underneath; FLAG_LAYOUT_NO_LIMITS lets the window go past the screen edges,
	 * which clampToScreen then limits. TOP|START gravity makes x and y offsets from the top-left
	 * corner.
	 */
	private fun buildLayoutParams(context: Context): WindowManager.LayoutParams {
		val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
		val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
		} else {
			@Suppress("DEPRECATION")
			WindowManager.LayoutParams.TYPE_PHONE
		}
		return WindowManager.LayoutParams(
			panelWidth(context),
			panelHeight(context),
			type,
			WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
				WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
			PixelFormat.TRANSLUCENT
		).apply {
			gravity = Gravity.TOP or Gravity.START
			// Saved position, defaulting to 24dp from the left and 120dp from the top.
			x = prefs.getInt(KEY_X, context.dp(24))
			y = prefs.getInt(KEY_Y, context.dp(120))
		}
	}

	// Drags the panel unless it is locked; the position is saved when the gesture ends.
	private fun handleTouch(context: Context, event: MotionEvent): Boolean {
		// Every path returns true, so the touch is consumed even while locked or when no window is
		// shown.
		val params = layoutParams ?: return true
		if (locked) return true
		when (event.actionMasked) {
			MotionEvent.ACTION_DOWN -> {
				downRawX = event.rawX
				downRawY = event.rawY
				downX = params.x
				downY = params.y
			}
			MotionEvent.ACTION_MOVE -> {
				// Example: down at rawX 500 with x 100, move to rawX 560 gives x 160 before
				// clamping.
				params.x = downX + (event.rawX - downRawX).roundToInt()
				params.y = downY + (event.rawY - downRawY).roundToInt()
				clampToScreen(context, params)
				rootView?.let { panel ->
					runCatching { windowManager?.updateViewLayout(panel, params) }
				}
			}
			MotionEvent.ACTION_UP,
			MotionEvent.ACTION_CANCEL -> {
				// Clamped again before saving so the stored position is always within the screen
				// bounds computed here.
				clampToScreen(context, params)
				context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
					.edit()
					.putInt(KEY_X, params.x)
					.putInt(KEY_Y, params.y)
					.apply()
			}
		}
		return true
	}

	private fun togglePlayPause() {
		// Decides from a fresh bridge state read, not from the icon currently shown.
		if (isNativePlaying()) {
			MeloPlayerBridge.pause("{}")
		} else {
			MeloPlayerBridge.play("{}")
		}
	}

	private fun isNativePlaying(): Boolean {
		// Any parse failure or missing key counts as not playing, so the play icon is shown.
		return runCatching {
			JSONObject(MeloPlayerBridge.getState()).optBoolean("isPlaying", false)
		}.getOrDefault(false)
	}

	private fun updatePlayPauseButton() {
		playPauseButton?.setIcon(if (isNativePlaying()) FloatingIcon.PAUSE else FloatingIcon.PLAY)
	}

	private fun toggleLocked(context: Context) {
		// Only flips the flag and persists it; window flags are unchanged, so touches still arrive
		// and handleTouch ignores them, and the lock button itself stays clickable.
		locked = !locked
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
			.edit()
			.putBoolean(KEY_LOCKED, locked)
			.apply()
		updateLockButton()
	}

	private fun updateLockButton() {
		val button = lockButton ?: return
		button.setIcon(if (locked) FloatingIcon.LOCK else FloatingIcon.UNLOCK)
		button.contentDescription = meloPlayerText(button.context, if (locked) "lyrics_locked" else "lyrics_unlocked")
		button.setAccent(locked)
	}

	private fun clampToScreen(context: Context, params: WindowManager.LayoutParams) {
		val metrics = context.resources.displayMetrics
		// Before the first layout width and height are 0, so the computed panel size is used
		// instead.
		val panelWidth = rootView?.width?.takeIf { it > 0 } ?: panelWidth(context)
		val panelHeight = rootView?.height?.takeIf { it > 0 } ?: panelHeight(context)
		// Floored at 0 so coerceIn never gets a max below its min when the panel is wider or
		// taller than the screen. Example: 1080px screen and a 929px panel allow x in 0..151.
		val maxX = (metrics.widthPixels - panelWidth).coerceAtLeast(0)
		val maxY = (metrics.heightPixels - panelHeight).coerceAtLeast(0)
		params.x = params.x.coerceIn(0, maxX)
		params.y = params.y.coerceIn(0, maxY)
	}

	private fun panelWidth(context: Context): Int {
		val metrics = context.resources.displayMetrics
		// Example at 1080px width and density 3: maxWidth = 1080 − 96 = 984 (above the 780 floor),
		// minWidth = min(918, 984) = 918, 0.86 × 1080 ≈ 929, which lies in 918..984, so 929. minOf
		// keeps minWidth ≤ maxWidth so coerceIn cannot throw.
		val maxWidth = (metrics.widthPixels - context.dp(32)).coerceAtLeast(context.dp(260))
		val minWidth = minOf(context.dp(306), maxWidth)
		return (metrics.widthPixels * 0.86f).roundToInt().coerceIn(minWidth, maxWidth)
	}

	private fun panelHeight(context: Context): Int {
		val heightPixels = context.resources.displayMetrics.heightPixels
		val available = (heightPixels - context.dp(32)).coerceAtLeast(context.dp(156))
		// 168dp unless the screen is shorter than 168dp plus 32dp of margin; never under 156dp. At
		// density 3 that is normally 504px.
		return context.dp(168).coerceAtMost(available)
	}

	private fun Context.dp(value: Int): Int {
		// Rounds to the nearest pixel, e.g. 5dp at density 2.75 gives 13.75, so 14px.
		return (value * resources.displayMetrics.density).roundToInt()
	}

	private enum class FloatingIcon {
		CLOSE,
		LOCK,
		UNLOCK,
		PREVIOUS,
		PLAY,
		PAUSE,
		NEXT
	}

	/**
	 * Draws its icon with Canvas primitives on a 24-unit grid scaled to the view's smaller side.
	 */
	private class IconButtonView(
		context: Context,
		private var icon: FloatingIcon,
		private val filled: Boolean,
		private val primary: Boolean = false
	) : View(context) {
		private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
			style = Paint.Style.STROKE
			strokeCap = Paint.Cap.ROUND
			strokeJoin = Paint.Join.ROUND
		}
		private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
			style = Paint.Style.FILL
		}
		private val surfacePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
			style = Paint.Style.FILL
		}
		private val path = Path()
		private val rect = RectF()
		/**
		 * Set by updateLockButton while locked; tints the icon and adds a faint tinted circle.
		 */
		private var accent = false

		init {
			isClickable = true
			isFocusable = true
			alpha = 0.96f
		}

		/**
		 * Redraws only on an actual change.
		 */
		fun setIcon(nextIcon: FloatingIcon) {
			if (icon == nextIcon) return
			icon = nextIcon
			invalidate()
		}

		fun setAccent(enabled: Boolean) {
			if (accent == enabled) return
			accent = enabled
			invalidate()
		}

		override fun onDraw(canvas: Canvas) {
			super.onDraw(canvas)
			val cx = width / 2f
			val cy = height / 2f
			// One grid unit; e.g. a 48dp square at density 3 is 144px, so size is 6px and the
			// close cross spans about 61px.
			val size = minOf(width, height) / 24f
			// Runs before the icon paint is configured because it overwrites paint's color and
			// stroke width for the ring.
			drawSurface(canvas, cx, cy, size)
			// Accent color wins over primary here, while drawSurface checks primary first.
			val color = when {
				accent -> Color.rgb(156, 210, 255)
				primary -> Color.WHITE
				else -> Color.argb(210, 255, 255, 255)
			}
			paint.color = color
			paint.strokeWidth = if (primary) 1.65f * size else 1.55f * size
			fillPaint.color = color
			// drawSkip and drawPlay append to this shared path, so it is cleared before every
			// draw.
			path.reset()

			when (icon) {
				FloatingIcon.CLOSE -> drawClose(canvas, cx, cy, size)
				FloatingIcon.LOCK -> drawLock(canvas, cx, cy, size, false)
				FloatingIcon.UNLOCK -> drawLock(canvas, cx, cy, size, true)
				FloatingIcon.PREVIOUS -> drawSkip(canvas, cx, cy, size, true)
				FloatingIcon.PLAY -> drawPlay(canvas, cx, cy, size)
				FloatingIcon.PAUSE -> drawPause(canvas, cx, cy, size)
				FloatingIcon.NEXT -> drawSkip(canvas, cx, cy, size, false)
			}
		}

		private fun drawSurface(canvas: Canvas, cx: Float, cy: Float, size: Float) {
			// Only primary or accent buttons get a surface circle; others return without drawing.
			val surfaceColor = when {
				primary -> Color.argb(32, 255, 255, 255)
				accent -> Color.argb(26, 156, 210, 255)
				else -> return
			}
			surfacePaint.color = surfaceColor
			canvas.drawCircle(cx, cy, (if (primary) 10.5f else 9.5f) * size, surfacePaint)
			if (primary) {
				paint.color = Color.argb(34, 255, 255, 255)
				paint.strokeWidth = 0.55f * size
				canvas.drawCircle(cx, cy, 10.5f * size, paint)
			}
		}

		private fun drawClose(canvas: Canvas, cx: Float, cy: Float, size: Float) {
			val r = 5.1f * size
			canvas.drawLine(cx - r, cy - r, cx + r, cy + r, paint)
			canvas.drawLine(cx + r, cy - r, cx - r, cy + r, paint)
		}

		private fun drawLock(canvas: Canvas, cx: Float, cy: Float, size: Float, unlocked: Boolean) {
			// Lock body first, then the shackle arc; the unlocked form shifts the arc right and up
			// and sweeps 230° instead of 136°, so one side swings open.
			rect.set(cx - 5.6f * size, cy - 0.8f * size, cx + 5.6f * size, cy + 7.2f * size)
			canvas.drawRoundRect(rect, 1.5f * size, 1.5f * size, paint)
			rect.set(cx - 3.7f * size, cy - 6.4f * size, cx + 3.7f * size, cy + 2.0f * size)
			if (unlocked) {
				rect.offset(2.0f * size, -0.4f * size)
				canvas.drawArc(rect, 206f, 230f, false, paint)
			} else {
				canvas.drawArc(rect, 202f, 136f, false, paint)
			}
		}

		private fun drawSkip(canvas: Canvas, cx: Float, cy: Float, size: Float, previous: Boolean) {
			// direction mirrors the bar and triangle: −1 for previous puts the bar on the left
			// with the triangle pointing left.
			val direction = if (previous) -1f else 1f
			val arrowX = cx - 0.2f * size * direction
			val barX = arrowX + 5.4f * size * direction
			canvas.drawLine(barX, cy - 6.0f * size, barX, cy + 6.0f * size, paint)
			path.moveTo(arrowX - 3.6f * size * direction, cy - 6.2f * size)
			path.lineTo(arrowX + 4.6f * size * direction, cy)
			path.lineTo(arrowX - 3.6f * size * direction, cy + 6.2f * size)
			path.close()
			canvas.drawPath(path, fillPaint)
		}

		private fun drawPlay(canvas: Canvas, cx: Float, cy: Float, size: Float) {
			// The triangle is shifted 0.75 units right of its base position.
			val left = cx - 3.8f * size + 0.75f * size
			val right = cx + 4.9f * size + 0.75f * size
			path.moveTo(left, cy - 6.0f * size)
			path.lineTo(right, cy)
			path.lineTo(left, cy + 6.0f * size)
			path.close()
			canvas.drawPath(path, fillPaint)
		}

		private fun drawPause(canvas: Canvas, cx: Float, cy: Float, size: Float) {
			val radius = 1.15f * size
			// Two 3-unit-wide rounded bars, 3.6 units apart, centered on cx.
			rect.set(cx - 4.8f * size, cy - 6.2f * size, cx - 1.8f * size, cy + 6.2f * size)
			canvas.drawRoundRect(rect, radius, radius, fillPaint)
			rect.set(cx + 1.8f * size, cy - 6.2f * size, cx + 4.8f * size, cy + 6.2f * size)
			canvas.drawRoundRect(rect, radius, radius, fillPaint)
		}
	}
}
