/*
 * Supplies the app's Material 3 look: two private color schemes, one private type scale and a
 * fixed set of corner shapes, which StudyTheme joins into a MaterialTheme around the given
 * content. The caller picks light or dark through darkTheme, and nothing here reads the system
 * setting. Typography and shapes are shared by both modes, so flipping darkTheme changes only
 * colors.
 */
package cn.pribedor.study.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Roles not passed here, such as onSecondary, onTertiary and onError, keep lightColorScheme's
 * default values. surfaceContainerLowest and surface are both white, so those two levels look the
 * same.
 */
private val StudyLight = lightColorScheme(
    primary = Color(0xFF2867DB),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFE9F2FF),
    onPrimaryContainer = Color(0xFF124D96),
    secondary = Color(0xFF486580),
    secondaryContainer = Color(0xFFEBF1F7),
    onSecondaryContainer = Color(0xFF29425A),
    tertiary = Color(0xFF267A66),
    tertiaryContainer = Color(0xFFE2F4EB),
    onTertiaryContainer = Color(0xFF17543F),
    background = Color(0xFFF5F6FA),
    onBackground = Color(0xFF172333),
    surface = Color.White,
    onSurface = Color(0xFF172333),
    surfaceVariant = Color(0xFFEEF2F7),
    onSurfaceVariant = Color(0xFF596878),
    error = Color(0xFFB83232),
    outline = Color(0xFF778596),
    outlineVariant = Color(0xFFDFE6EF),
    surfaceContainer = Color(0xFFF0F4F9),
    surfaceContainerHigh = Color(0xFFEAF0F7),
    surfaceContainerHighest = Color(0xFFE2EAF3),
    surfaceContainerLow = Color(0xFFF8FAFD),
    surfaceContainerLowest = Color.White,
)

/**
 * Sets the same roles as the light scheme, so the same roles fall back to defaults. Several levels
 * share values: surfaceContainerLow equals surface, surfaceContainerLowest equals background, and
 * surfaceContainerHigh equals surfaceVariant, so content on them looks alike.
 */
private val StudyDark = darkColorScheme(
    primary = Color(0xFF99C4FF),
    onPrimary = Color(0xFF073569),
    primaryContainer = Color(0xFF183A60),
    onPrimaryContainer = Color(0xFFD7E8FF),
    secondary = Color(0xFFB2C8DF),
    secondaryContainer = Color(0xFF2A3B4F),
    onSecondaryContainer = Color(0xFFD5E5F6),
    tertiary = Color(0xFF93D6BD),
    tertiaryContainer = Color(0xFF224C40),
    onTertiaryContainer = Color(0xFFBDEEDB),
    background = Color(0xFF101822),
    onBackground = Color(0xFFE2EAF4),
    surface = Color(0xFF17222F),
    onSurface = Color(0xFFE2EAF4),
    surfaceVariant = Color(0xFF263443),
    onSurfaceVariant = Color(0xFFB2C0D0),
    error = Color(0xFFFFB4AB),
    outline = Color(0xFF8898AB),
    outlineVariant = Color(0xFF344354),
    surfaceContainer = Color(0xFF1D2A39),
    surfaceContainerHigh = Color(0xFF263443),
    surfaceContainerHighest = Color(0xFF304052),
    surfaceContainerLow = Color(0xFF17222F),
    surfaceContainerLowest = Color(0xFF101822),
)

/**
 * All display styles are left out and keep Typography's defaults, so they don't get the explicit
 * SansSerif family used here. Body styles set no weight and so render at normal weight. Body line
 * heights are looser than titles: bodyLarge is 27sp on 16sp, about 1.69 times, against
 * titleMedium's 24sp on 16sp, 1.5 times.
 */
private val StudyTypography = Typography(
    headlineLarge = TextStyle(fontSize = 32.sp, lineHeight = 40.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.SansSerif),
    headlineMedium = TextStyle(fontSize = 28.sp, lineHeight = 36.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.SansSerif),
    headlineSmall = TextStyle(fontSize = 24.sp, lineHeight = 33.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.SansSerif),
    titleLarge = TextStyle(fontSize = 20.sp, lineHeight = 29.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.SansSerif),
    titleMedium = TextStyle(fontSize = 16.sp, lineHeight = 24.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.SansSerif),
    titleSmall = TextStyle(fontSize = 14.sp, lineHeight = 22.sp, fontWeight = FontWeight.Medium, fontFamily = FontFamily.SansSerif),
    bodyLarge = TextStyle(fontSize = 16.sp, lineHeight = 27.sp, fontFamily = FontFamily.SansSerif),
    bodyMedium = TextStyle(fontSize = 14.sp, lineHeight = 23.sp, fontFamily = FontFamily.SansSerif),
    bodySmall = TextStyle(fontSize = 12.sp, lineHeight = 20.sp, fontFamily = FontFamily.SansSerif),
    labelLarge = TextStyle(fontSize = 14.sp, lineHeight = 20.sp, fontWeight = FontWeight.Medium, fontFamily = FontFamily.SansSerif),
    labelMedium = TextStyle(fontSize = 12.sp, lineHeight = 18.sp, fontWeight = FontWeight.Medium, fontFamily = FontFamily.SansSerif),
    labelSmall = TextStyle(fontSize = 11.sp, lineHeight = 16.sp, fontWeight = FontWeight.Medium, fontFamily = FontFamily.SansSerif),
)

/**
 * Because darkTheme defaults to false, a caller that passes nothing always gets the light scheme.
 */
@Composable
fun StudyTheme(darkTheme: Boolean = false, content: @Composable () -> Unit) {
    // Corner radii rise 4, 6, 10, 12 and 16 dp from extraSmall to extraLarge, so a component that
    // reads MaterialTheme.shapes.medium gets 10dp corners.
    MaterialTheme(
        colorScheme = if (darkTheme) StudyDark else StudyLight,
        typography = StudyTypography,
        shapes = Shapes(
            extraSmall = RoundedCornerShape(4.dp),
            small = RoundedCornerShape(6.dp),
            medium = RoundedCornerShape(10.dp),
            large = RoundedCornerShape(12.dp),
            extraLarge = RoundedCornerShape(16.dp),
        ),
        content = content,
    )
}
