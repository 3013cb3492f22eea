package me.galnolix.vidvocrsdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {
    @Test
    public void theHostScreenRestartsOnlyWhenTheNormalisedLanguageChanges() {
        // OCRHostActivity saves the config's language and recreates itself when the normalised
        // config and saved languages differ; after the restart they must agree.
        Context context = RuntimeEnvironment.getApplication();
        assertNull(AppUtils.getSavedLanguage(context));
        // the host's default language is blank: it stays blank and agrees with none saved
        assertEquals("", AppUtils.normalizeLanguage(" "));
        assertEquals(AppUtils.normalizeLanguage(" "), AppUtils.normalizeLanguage(null));

        AppUtils.saveLanguage(context, "ar-EG");
        assertEquals("ar", AppUtils.normalizeLanguage(AppUtils.getSavedLanguage(context)));
        assertEquals(AppUtils.normalizeLanguage("AR_eg"), AppUtils.normalizeLanguage(AppUtils.getSavedLanguage(context)));
        assertEquals("ar", AppUtils.wrapWithLanguage(context, AppUtils.getSavedLanguage(context))
                .getResources().getConfiguration().getLocales().get(0).getLanguage());
    }
}
