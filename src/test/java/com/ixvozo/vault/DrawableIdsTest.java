package com.ixvozo.vault;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

public class DrawableIdsTest {

    @Test
    public void everyDrawableIdMatchesR() throws Exception {
        Field[] fields = DrawableIds.class.getFields();
        // Equal counts catch extra ids; the lookup by name below throws for ids absent from R.
        assertEquals(R.drawable.class.getFields().length, fields.length);
        for (Field f : fields) {
            assertEquals(f.getName(), f.getInt(null), R.drawable.class.getField(f.getName()).getInt(null));
        }
    }
}
