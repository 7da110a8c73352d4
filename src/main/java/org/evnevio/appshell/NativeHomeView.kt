/*
 * Builds a right-to-left home screen in code: a header with a settings button and a date between
 * previous and next chevrons, a stretchable area of study tiles, and an Edit button at the bottom.
 * The host pushes state through setModel, setPreferences and setWaitingProgress, and taps come
 * back only through the nullable callback fields, so nothing happens until the host assigns them.
 * Each state change refreshes colors or rebuilds every tile, then reapplies the choreography
 * transform so each tile's offset, scale and opacity match the current progress and leader.
 */
package org.evnevio.appshell

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.graphics.ColorUtils
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.TextViewCompat

class NativeHomeView(context: Context) : LinearLayout(context) {
  var onSettings: (() -> Unit)? = null
  var onEdit: (() -> Unit)? = null
  var onPrev: (() -> Unit)? = null
  var onNext: (() -> Unit)? = null
  var onToday: (() -> Unit)? = null
  /**
   * Receives the id of an enabled tile once its press-in animation ends.
   */
  var onStudy: ((String) -> Unit)? = null

  private var model: HomeModel = HomeModel.EMPTY
  private var prefs: AppPreferences = AppPreferences.EMPTY
  /**
   * Starts in light mode; the system dark setting is only consulted in setPreferences and
   * onConfigurationChanged.
   */
  private var tokens: ShellTokens = ShellAppearance.tokens(prefs, false)
  private var waitingProgress = 1f

  private val header = LinearLayout(context)
  private val prevBtn = ImageButton(context)
  private val nextBtn = ImageButton(context)
  private val dateBtn = TextView(context)
  private val settingsBtn = ImageButton(context)
  private val tiles = LinearLayout(context)
  private val editBtn = TextView(context)
  /**
   * Kept in model.buttons order, so applyChoreography can match each tile index to its button and
   * to leaderIndex.
   */
  private val tileViews = mutableListOf<LinearLayout>()

  init {
    orientation = VERTICAL
    layoutDirection = LAYOUT_DIRECTION_RTL

    header.orientation = HORIZONTAL
    header.gravity = Gravity.CENTER_VERTICAL
    header.setPadding(dp(8), dp(8), dp(8), dp(8))

    initChevron(prevBtn, "יום קודם", false)
    initChevron(nextBtn, "יום הבא", true)
    prevBtn.setOnClickListener { onPrev?.invoke() }
    nextBtn.setOnClickListener { onNext?.invoke() }

    dateBtn.gravity = Gravity.CENTER
    dateBtn.setPadding(dp(8), dp(8), dp(8), dp(8))
    dateBtn.minHeight = dp(44)
    dateBtn.setOnClickListener { onToday?.invoke() }
    dateBtn.contentDescription = "חזרה להיום"

    settingsBtn.setBackgroundColor(Color.TRANSPARENT)
    settingsBtn.setImageResource(android.R.drawable.ic_menu_preferences)
    settingsBtn.contentDescription = "הגדרות"
    settingsBtn.minimumWidth = dp(44)
    settingsBtn.minimumHeight = dp(44)
    settingsBtn.setOnClickListener { onSettings?.invoke() }

    val titleStack = LinearLayout(context)
    titleStack.orientation = HORIZONTAL
    titleStack.gravity = Gravity.CENTER
    titleStack.layoutDirection = LAYOUT_DIRECTION_RTL
    titleStack.addView(prevBtn)
    titleStack.addView(dateBtn, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
    titleStack.addView(nextBtn)
    // Settings is added first, so in the RTL header it sits on the right, and the title stack
    // takes the rest of the width by weight.
    header.addView(settingsBtn, LayoutParams(dp(44), dp(44)))
    header.addView(titleStack, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))

    tiles.orientation = VERTICAL
    tiles.layoutDirection = LAYOUT_DIRECTION_RTL

    editBtn.text = "Edit"
    editBtn.gravity = Gravity.CENTER
    editBtn.setPadding(dp(12), dp(8), dp(12), dp(8))
    editBtn.contentDescription = "Edit home buttons"
    editBtn.minHeight = dp(44)
    editBtn.setOnClickListener { onEdit?.invoke() }

    addView(header, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    // Zero height with weight 1 makes the tile area fill whatever height the header and Edit
    // button leave.
    addView(
      tiles,
      LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f).apply {
        marginStart = dp(13)
        marginEnd = dp(13)
      },
    )
    addView(editBtn, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

    // Pads by the top and bottom system bar insets so the header and Edit button clear the status
    // and navigation bars; side insets are ignored.
    ViewCompat.setOnApplyWindowInsetsListener(this) { v, insets ->
      val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
      v.setPadding(0, bars.top, 0, bars.bottom)
      insets
    }
  }

  /**
   * Only nextBtn passes reversed, which picks the previous-track icon; nextBtn sits on the left of
   * the RTL title stack, where a left-pointing icon fits.
   */
  private fun initChevron(button: ImageButton, description: String, reversed: Boolean) {
    button.setBackgroundColor(Color.TRANSPARENT)
    button.contentDescription = description
    button.layoutDirection = View.LAYOUT_DIRECTION_LTR
    // Icons are picked for the RTL header and must not be mirrored again.
    val icon =
      resources
        .getDrawable(
          if (reversed) android.R.drawable.ic_media_previous else android.R.drawable.ic_media_next,
          context.theme,
        )
        ?.mutate()
    // Mutated above, so this flag changes only this button's copy of the drawable.
    icon?.isAutoMirrored = false
    button.setImageDrawable(icon)
    val p = dp(10)
    button.setPadding(p, p, p, p)
    button.minimumWidth = dp(44)
    button.minimumHeight = dp(44)
  }

  /**
   * Today's date shows in ink at full opacity, and any other day in gold at 0.55. Every call
   * rebuilds all tiles before reapplying the choreography to the new views.
   */
  fun setModel(model: HomeModel) {
    this.model = model
    dateBtn.text = model.dateTitle
    dateBtn.alpha = if (model.isToday) 1f else 0.55f
    dateBtn.setTextColor(if (model.isToday) tokens.ink else tokens.gold)
    rebuildTiles()
    applyChoreography()
  }

  fun setPreferences(prefs: AppPreferences) {
    this.prefs = prefs
    tokens = ShellAppearance.tokens(prefs, ShellAppearance.systemDark(context))
    applyTokens()
    rebuildTiles()
    applyChoreography()
  }

  fun setWaitingProgress(progress: Float) {
    waitingProgress = progress.coerceIn(0f, 1f)
    applyChoreography()
  }

  /**
   * This is not a View override; the host must call it so that dark mode and the width and
   * orientation checks in rebuildTiles are evaluated again.
   */
  fun onConfigurationChanged() {
    tokens = ShellAppearance.tokens(prefs, ShellAppearance.systemDark(context))
    applyTokens()
    rebuildTiles()
    applyChoreography()
  }

  private fun applyTokens() {
    setBackgroundColor(tokens.parch)
    header.setBackgroundColor(tokens.parch)
    dateBtn.setTextColor(if (model.isToday) tokens.ink else tokens.gold)
    dateBtn.typeface = ShellAppearance.vilna(context)
    dateBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
    prevBtn.setColorFilter(tokens.gold)
    nextBtn.setColorFilter(tokens.gold)
    settingsBtn.setColorFilter(tokens.gold)
    // Alpha 92 of 255 gives roughly 36% opaque ink.
    editBtn.setTextColor(ColorUtils.setAlphaComponent(tokens.ink, 92))
    editBtn.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
  }

  private fun rebuildTiles() {
    tiles.removeAllViews()
    tileViews.clear()
    val count = model.buttons.size
    // For example, a 360dp portrait phone is not wide but is compactGrid, so it gets a grid of
    // tiles sharing the height. An 800dp-wide landscape screen is wide and gets two per row.
    // Portrait screens under 520dp wide but with a larger smallest width fall through to a
    // wrap-content list.
    val compactGrid =
      resources.configuration.smallestScreenWidthDp < 520 &&
        resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
    val wide =
      resources.displayMetrics.widthPixels / resources.displayMetrics.density >= 520
    val isGrid = compactGrid && !wide

    if (wide) {
      // Two tiles per row on wide screens.
      var row: LinearLayout? = null
      model.buttons.forEachIndexed { index, button ->
        if (index % 2 == 0) {
          val newRow = LinearLayout(context)
          newRow.orientation = HORIZONTAL
          newRow.layoutDirection = LAYOUT_DIRECTION_RTL
          row = newRow
          tiles.addView(
            newRow,
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
              if (index > 0) topMargin = dp(8)
            },
          )
        }
        val tile = makeTile(button, compact = false)
        // Cannot be null, because index 0 always creates the first row.
        row!!.addView(
          tile,
          LayoutParams(0, dp(56), 1f).apply {
            // Only the second tile in a row gets a start margin, which makes the 8dp gap between
            // the pair.
            marginStart = if (index % 2 == 0) 0 else dp(8)
          },
        )
        tileViews += tile
      }
    } else {
      model.buttons.forEachIndexed { index, button ->
        val tile = makeTile(button, compact = isGrid)
        tiles.addView(
          tile,
          LayoutParams(
            LayoutParams.MATCH_PARENT,
            if (isGrid) 0 else LayoutParams.WRAP_CONTENT,
            if (isGrid) 1f else 0f,
          ).apply {
            if (index > 0) topMargin = dp(8)
          },
        )
        tileViews += tile
      }
    }
    // In grid mode the sum equals the tile count, so each weight-1 tile gets an equal share of the
    // height left after the margins.
    tiles.weightSum = if (isGrid && !wide) count.toFloat() else 0f
  }

  private fun makeTile(button: HomeButtonModel, compact: Boolean): LinearLayout =
    LinearLayout(context).apply {
      orientation = VERTICAL
      gravity = Gravity.CENTER
      setPadding(dp(16), dp(if (compact) 10 else 12), dp(16), dp(if (compact) 10 else 12))
      // Compact tiles use a 14dp corner radius and the others 12dp.
      background = ShellAppearance.tileBackground(tokens, ShellAppearance.dp(context, if (compact) 14f else 12f).toFloat())
      elevation = dp(4).toFloat()
      isFocusable = true
      contentDescription = button.voiceLabel
      val value = TypedValue()
      context.theme.resolveAttribute(android.R.attr.selectableItemBackground, value, true)
      // The theme's selectableItemBackground gives touch feedback drawn over the tile.
      foreground = context.getDrawable(value.resourceId)

      val title = TextView(context)
      title.text = button.title
      title.setTextColor(tokens.ink)
      title.typeface = ShellAppearance.vilna(context)
      title.setTextSize(TypedValue.COMPLEX_UNIT_SP, if (compact) 22f else 18f)
      title.gravity = Gravity.CENTER
      title.maxLines = 1
      // Shrinks the title from its set size down to 12sp in 1sp steps so it fits on one line.
      TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
        title,
        12,
        if (compact) 22 else 18,
        1,
        TypedValue.COMPLEX_UNIT_SP,
      )

      val subtitle = TextView(context)
      subtitle.text = button.subtitle.orEmpty()
      // The subtitle is hidden when it is null or empty, so it takes no height.
      subtitle.visibility = if (button.subtitle.isNullOrEmpty()) View.GONE else View.VISIBLE
      subtitle.setTextColor(tokens.gold)
      subtitle.typeface = ShellAppearance.vilna(context)
      subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, if (compact) 13f else 11f)
      subtitle.gravity = Gravity.CENTER
      subtitle.maxLines = 1

      addView(title, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
      addView(subtitle, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
      // Disabled tiles are dimmed here, and applyChoreography overwrites alpha using the same 0.42
      // factor.
      alpha = if (button.enabled) 1f else 0.42f
      setOnClickListener {
        if (button.enabled) {
          // The tile scales to 98% over 70ms. When that ends, the 80ms release starts and onStudy
          // fires without waiting for it.
          animate().scaleX(0.98f).scaleY(0.98f).setDuration(70).withEndAction {
            animate().scaleX(1f).scaleY(1f).setDuration(80).start()
            onStudy?.invoke(button.id)
          }.start()
        }
      }
      // Set after the listener, which makes any view clickable.
      isClickable = button.enabled
    }

  private fun applyChoreography() {
    val leader = model.leaderIndex
    tileViews.forEachIndexed { index, tile ->
      val transform =
        HomeChoreography.apply(
          waitingProgress,
          HomeChoreography.distance(index, leader),
        )
      // The transform's translation is in dp, so multiplying by density gives pixels.
      tile.translationY = transform.translation * resources.displayMetrics.density
      tile.scaleX = transform.scale
      tile.scaleY = transform.scale
      // The choreography opacity is scaled by the same disabled dimming that makeTile uses, so
      // disabled tiles stay dim.
      tile.alpha = transform.opacity * if (model.buttons.getOrNull(index)?.enabled == true) 1f else 0.42f
    }
  }

  private fun dp(v: Int): Int = ShellAppearance.dp(context, v.toFloat())

}
