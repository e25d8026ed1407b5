package de.ixbenia.offline;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.ixbenia.utils.MapUtils;

/** An offline map keeps its tile source by name; OfflineMapActivity finds the source again by it. */
@RunWith(RobolectricTestRunner.class)
public class TileSourceNameTest {

    @Test
    public void eachTileSourceIsFoundAgainByItsName() {
        // name() fed back through fromString must give the same type. Only these two types are
        // checked.
        for (MapUtils.TileSourceType type : new MapUtils.TileSourceType[]{
                MapUtils.TileSourceType.HikeBikeMap, MapUtils.TileSourceType.OpenTopoMap}) {
            assertEquals(type, MapUtils.TileSourceType.fromString(MapUtils.getTileSource(type).name()));
        }
    }
}
