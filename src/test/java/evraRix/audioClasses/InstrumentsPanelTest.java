package evraRix.audioClasses;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.sound.midi.ShortMessage;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import evraRix.EvraRixPanel;
import evraRix.Programm;

class InstrumentsPanelTest {

	/** the programs changed on the piano's channel */
	static List<Integer> programme(Programm.Mitschnitt ausgang) {
		// Channel 0 is the channel the piano panel sends on.
		List<Integer> p = new ArrayList<Integer>();
		for (ShortMessage sm : ausgang.nachrichten)
			if (sm.getCommand() == ShortMessage.PROGRAM_CHANGE && sm.getChannel() == 0)
				p.add(sm.getData1());
		return p;
	}

	static List<String> eintraege(JComboBox<?> combo) {
		List<String> e = new ArrayList<String>();
		for (int i = 0; i < combo.getItemCount(); i++)
			e.add(combo.getItemAt(i).toString());
		return e;
	}

	@Test
	void comboAndShortcutSelectTheProgramThePianoPlays() throws Exception {
		Programm.start();
		Programm.Mitschnitt ausgang = Programm.mitschneiden();
		InstrumentsPanel instrumente = EvraRixPanel.instrumentsPanel;
		JComboBox<?> combo = Programm.finde(instrumente, JComboBox.class).get(0);
		// Entries start with the three-digit program number.
		combo.setSelectedItem(eintraege(combo).stream().filter(e -> e.startsWith("040 ")).findFirst().get());
		assertEquals(List.of(40), programme(ausgang));
		// the third shortcut is program 3
		Programm.finde(instrumente, JToggleButton.class).get(2).doClick();
		assertEquals(List.of(40, 3), programme(ausgang));
		assertEquals("003", combo.getSelectedItem().toString().substring(0, 3));
	}

	@Test
	void soundFontReplacesInstruments() throws Exception {
		Programm.start();
		// the synthesizer keeps its generated sound bank as a SoundFont; one preset gets a new name
		byte[] sf2 = Files.readAllBytes(new File(System.getProperty("user.home"), ".gervill/soundbank-emg.sf2").toPath());
		String text = new String(sf2, StandardCharsets.ISO_8859_1);
		// Searching from "phdr" finds the preset's name rather than an earlier occurrence.
		int name = text.indexOf("Acoustic Grand Piano", text.indexOf("phdr"));
		// The new name plus four NULs is 20 bytes, as long as "Acoustic Grand Piano", so no offset
		// in the file moves.
		System.arraycopy("Test Grand Piano\0\0\0\0".getBytes(StandardCharsets.ISO_8859_1), 0, sf2, name, 20);
		File datei = new File(Files.createTempDirectory("sf2").toFile(), "test.sf2");
		Files.write(datei.toPath(), sf2);

		JComboBox<?> combo = Programm.finde(EvraRixPanel.instrumentsPanel, JComboBox.class).get(0);
		JButton sf = Programm.finde(EvraRixPanel.instrumentsPanel, JButton.class).stream().filter(b -> "SF".equals(b.getText())).findFirst().get();
		Programm.imDialog(sf::doClick, datei);
		// The new name must show both in the combo and in the synthesizer.
		Programm.warte(20000, () -> eintraege(combo).stream().anyMatch(e -> e.endsWith(" Test Grand Piano")));
		Programm.warte(5000, () -> List.of(EvraRixPanel.synthesizer.getLoadedInstruments()).stream().anyMatch(i -> i.getName().equals("Test Grand Piano")));
	}

	@Test
	void soundFontPresetsGoToTheirProgramNumbersAlsoWhenLoadedAtStart() throws Exception {
		Programm.start();
		// probe.sf2, written by the JDK's SoundFont writer, holds only the presets Probe40 (program
		// 40) and Probe5 (program 5), and no samples
		File probe = new File(InstrumentsPanelTest.class.getResource("probe.sf2").toURI());
		InstrumentsPanel instrumente = EvraRixPanel.instrumentsPanel;
		JComboBox<?> combo = Programm.finde(instrumente, JComboBox.class).get(0);
		JButton sf = Programm.finde(instrumente, JButton.class).stream().filter(b -> "SF".equals(b.getText())).findFirst().get();
		Programm.imDialog(sf::doClick, probe);
		Programm.warte(20000, () -> eintraege(combo).containsAll(List.of("005 Probe5", "040 Probe40")));

		// with instrument.autoloadSF2=Y the SoundFonts of the SF2 folder, the one chosen last, are
		// loaded with the instruments, as after a change of the output device
		SwingUtilities.invokeAndWait(instrumente::loadInstruments);
		// The same entries must come back after the reload from the SF2 folder.
		Programm.warte(20000, () -> eintraege(combo).containsAll(List.of("005 Probe5", "040 Probe40")));
		// the load ends with a selection on the event thread
		Thread.sleep(1000);
		// The empty task runs after everything already queued, so the selection has finished
		// before the test ends.
		SwingUtilities.invokeAndWait(() -> {
		});
	}
}
