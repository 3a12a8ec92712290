/*
 * Saves a printer list holding a Wi-Fi printer and a text printer, simulates a new app process,
 * and reads the list back. The restored list must be a different object whose entries keep their
 * concrete classes, their order, the name and the port.
 */
package com.valdevel.ipos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import com.valdevel.ipos.model.printer.GenericPrinter;
import com.valdevel.ipos.model.printer.GenericText;
import com.valdevel.ipos.model.printer.GenericWifi;
import com.valdevel.ipos.model.printer.MultiPrinter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** What the app saves comes back after a restart of its process, as its own classes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Start.Device.class)
public class FrameworkTest {

    @Test
    public void printersComeBackAsTheirOwnClassesAfterARestart() {
        // Ut.get returns the MultiPrinter in use; the same call after newProcess must yield
        // another instance, which assertNotSame checks.
        MultiPrinter printers = Ut.get(MultiPrinter.class);
        GenericWifi wifi = new GenericWifi();
        wifi.name = "Kitchen";
        wifi.port = 9101;
        printers.printer.add(wifi);
        printers.printer.add(new GenericText());
        printers.save();

        Start.Device.newProcess();
        MultiPrinter restored = Ut.get(MultiPrinter.class);
        assertNotSame(printers, restored);
        List<Class<?>> classes = new ArrayList<>();
        for (GenericPrinter p : restored.printer) classes.add(p.getClass());
        // Comparing the classes in order fails if a restore rebuilds entries as the base
        // GenericPrinter type or reorders them.
        assertEquals(List.of(GenericWifi.class, GenericText.class), classes);
        assertEquals("Kitchen", restored.printer.get(0).name);
        assertEquals(9101, ((GenericWifi) restored.printer.get(0)).port);
    }
}
