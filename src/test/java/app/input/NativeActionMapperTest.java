package app.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeActionMapperTest {

    @Test
    public void mapsKeysAndIntentsFromAssets() {
        NativeActionMapper mapper = NativeActionMapper.getInstance();
        mapper.parseConfigs(RuntimeEnvironment.getApplication());

        // Ids from config/NativeActions.json; built-in keys and rcu-mapping.json's keysMapping.
        assertEquals(Integer.valueOf(6), mapper.getRcuKeyAction(KeyEvent.KEYCODE_ENTER));
        assertEquals(Integer.valueOf(10), mapper.getRcuKeyAction(KeyEvent.KEYCODE_MEDIA_PLAY));
        assertNull(mapper.getRcuKeyAction(KeyEvent.KEYCODE_A));
        assertEquals(Integer.valueOf(7), mapper.getGlobalKeyAction(KeyEvent.KEYCODE_TV, false));

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory("android.intent.category.LEANBACK_LAUNCHER");
        assertEquals(Integer.valueOf(7), mapper.getIntentAction(launcher, true));
        assertNull(mapper.getIntentAction(new Intent(Intent.ACTION_MAIN), true));
    }
}
