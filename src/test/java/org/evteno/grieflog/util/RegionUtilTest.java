package org.evteno.grieflog.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;

class RegionUtilTest {

    @Test
    void edgesAndCornersOfARectangleCountAsInside() {
        // Four corners of a rectangle cover the columns of the box between two opposite ones.
        List<Vector> rectangle = List.of(new Vector(0, 64, 0), new Vector(4, 64, 0),
                new Vector(4, 64, 3), new Vector(0, 64, 3));
        for (int x = -1; x <= 5; x++) {
            for (int z = -1; z <= 4; z++) {
                assertEquals(x >= 0 && x <= 4 && z >= 0 && z <= 3,
                        RegionUtil.pointInPolygonXZ(x, z, rectangle), x + "," + z);
            }
        }
    }
}
