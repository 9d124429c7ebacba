import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ij.ImagePlus;
import ij.Macro;
import ij.WindowManager;
import ij.gui.Line;
import ij.gui.Roi;

import java.awt.EventQueue;
import java.awt.Polygon;
import java.awt.event.ActionEvent;
import java.awt.image.Raster;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Presses the tool window's buttons through actionPerformed on plates written here; ImageJ's macro options
// answer the dialogs, and with no ImageJ window its messages and log go to System.out.
public class Powder_ToolsTest {
	@Rule
	public TemporaryFolder	Temp	= new TemporaryFolder();
	
	Powder_Tools			TOOL;
	short[]					PLATE	= new short[8040 * 4096];	// the plate as shown, turned left: Y * 8040 + X
	ByteArrayOutputStream	OUT		= new ByteArrayOutputStream();
	PrintStream				STDOUT	= System.out;
	
	@Before
	public void setUp() throws Exception {
		System.setOut(new PrintStream(OUT, true, "UTF-8"));
		TOOL = new Powder_Tools();
	}
	
	@After
	public void tearDown() {
		System.setOut(STDOUT);
		for (ImagePlus imp; (imp = WindowManager.getCurrentImage()) != null;) {
			imp.changes = false; imp.close();
		}
		TOOL.close();
	}
	
	void fill(int x, int y, int w, int h, int v) {
		for (int j = y; j < y + h; j++) {Arrays.fill(PLATE, j * 8040 + x, j * 8040 + x + w, (short) v);}
	}
	
	// A beam spot of 60000 (15 x 15) centred at column 232 and this row, with lines 81 rows tall at
	// 2θ 15 (40000) and 2θ 30 (line30).
	void spot(int row, int line30) {
		fill(225, row - 7, 15, 15, 60000);
		fill(1732, row - 40, 1, 81, 40000);
		fill(3232, row - 40, 1, 81, line30);
	}
	
	// Writes the plate as a headerless big-endian file 4096 wide and 8040 high (shown (X, Y) is column
	// 4095 - Y, row X) and opens it with IPオープン.
	ImagePlus open(String name) throws Exception {
		ByteBuffer b = ByteBuffer.allocate(8040 * 4096 * 2);
		for (int x = 0; x < 8040; x++) {
			for (int c = 0; c < 4096; c++) {b.putShort(PLATE[(4095 - c) * 8040 + x]);}
		}
		File f = Temp.newFile(name);
		Files.write(f.toPath(), b.array());
		press("open", "file=[" + f + "]");
		return WindowManager.getCurrentImage();
	}
	
	// On the event thread, as the buttons call it; ImageJ reads macro options on "Run$_" threads only.
	void press(String cmd, String options) throws Exception {
		EventQueue.invokeAndWait(() -> {
			Thread.currentThread().setName("Run$_test");
			Macro.setOptions(options);
			TOOL.actionPerformed(new ActionEvent(TOOL, ActionEvent.ACTION_PERFORMED, cmd));
		});
	}
	
	// グラフ化 with these answers to the graph menu, into a new folder.
	File graph(String options) throws Exception {
		File dir = Temp.newFolder();
		press("profile", options + " select=[" + dir + File.separator + "]");
		return dir;
	}
	
	String read(File dir, String name) throws Exception {
		return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
	}
	
	String out() throws Exception {
		return OUT.toString("UTF-8");
	}
	
	@Test
	public void openTurnsThePlateLeft() throws Exception {
		spot(1000, 65535);
		ImagePlus imp = open("plate.img");
		assertEquals("plate.img", imp.getTitle());
		assertEquals(8040, imp.getWidth());
		assertEquals(4096, imp.getHeight());
		assertEquals(40000, imp.getProcessor().get(1732, 1000));
	}
	
	@Test
	public void tiltFromThePlateEdge() throws Exception {
		fill(0, 100, 4000, 3996, 6000);
		fill(4000, 107, 4040, 3989, 6000);
		open("tilted.img");
		press("option", "ip");
		assertTrue(out().contains("It inclines -0.058 (deg)"));
		Line line = (Line) WindowManager.getCurrentImage().getRoi();
		assertArrayEquals(new int[] {500, 100, 7500, 107}, new int[] {line.x1, line.y1, line.x2, line.y2});
		
		WindowManager.getCurrentImage().setRoi(new Roi(0, 0, 100, 100)); // not a line: from the edge too
		OUT.reset();
		press("option", "ip");
		assertTrue(out().contains("It inclines -0.058 (deg)"));
	}
	
	@Test
	public void noImageOpen() throws Exception {
		press("option", "ip");
		press("profile", "");
		assertEquals("There are no images open.\nThere are no images open.\n", out());
	}
	
	@Test
	public void graphFindsTheBeamSpots() throws Exception {
		fill(0, 100, 8040, 3996, 6000);
		spot(1000, 65535); spot(2000, 65535); spot(3000, 65535);
		fill(7900, 3893, 15, 15, 60000); // outside the search window
		ImagePlus imp = open("plate.img");
		File dir = Temp.newFolder();
		Files.write(new File(dir, "plate-06.dat").toPath(), "kept".getBytes());
		press("profile", "nn=5 plus select=[" + dir + File.separator + "]");
		
		Polygon p = imp.getRoi().getPolygon();
		assertArrayEquals(new int[] {232, 232, 232}, Arrays.copyOf(p.xpoints, p.npoints));
		assertArrayEquals(new int[] {1000, 2000, 3000}, Arrays.copyOf(p.ypoints, p.npoints));
		String dat = read(dir, "plate-05.dat");
		assertTrue(dat.startsWith("0.0\t") && dat.endsWith("\n78.07\t102\n")); // up to the last column, 8039
		assertTrue(dat.contains("\n15.0\t14076\n") && dat.contains("\n30.0\t510000\n")); // 51 rows, 6000 gives 2
		assertEquals("kept", read(dir, "plate-06.dat"));
		assertTrue(out().contains("plate-06.dat 出力エラー"));
		assertTrue(new File(dir, "plate-07.dat").exists());
		Raster png = ImageIO.read(new File(dir, "plate-05.png")).getRaster();
		assertEquals(7808, png.getWidth());
		assertTrue(png.getSample(3000, 50, 0) < png.getSample(2999, 50, 0)); // inverted: the line is dark
		assertEquals(png.getSample(0, 99, 0), png.getSample(0, 100, 0)); // 101 rows, all from the image
		
		// Again into the same folder, one row wide: each spot's work ends before its progress dialog opens.
		press("profile", "width=1 select=[" + dir + File.separator + "]");
		
		imp.setRoi(new Roi(7800, 0, 240, 4096)); // on the top, right and bottom edges
		graph("");
		p = imp.getRoi().getPolygon();
		assertArrayEquals(new int[] {7907, 3900}, new int[] {p.xpoints[0], p.ypoints[0]});
		assertEquals(1, p.npoints);
	}
	
	@Test
	public void graphFromTheRoiCentroid() throws Exception {
		fill(0, 100, 8040, 3996, 6000);
		spot(1000, 65535); spot(2000, 65535); spot(3000, 65535);
		ImagePlus imp = open("plate.img");
		press("option", "roi");
		press("profile", "");
		assertTrue(out().contains("ROI がありません."));
		
		imp.setRoi(new Roi(226, 1000, 13, 2001)); // the search would find two spots here
		File dir = graph("");
		Polygon p = imp.getRoi().getPolygon();
		assertEquals(1, p.npoints);
		assertEquals(new java.awt.Point(232, 2000), new java.awt.Point(p.xpoints[0], p.ypoints[0]));
		assertTrue(read(dir, "plate-01.dat").contains("\n15.0\t14076\n"));
		assertFalse(new File(dir, "plate-02.dat").exists());
	}
	
	@Test
	public void graphCorrectsTheTilt() throws Exception {
		fill(0, 100, 8040, 3996, 6000);
		fill(225, 993, 15, 15, 60000);
		fill(3232, 966, 1, 11, 65535); // 2θ 30, floor(3000 × tan 0.572°) = 29 rows up
		ImagePlus imp = open("plate.img");
		imp.setRoi(new Line(0, 200, 1000, 190));
		press("option", "ip");
		assertTrue(out().contains("It inclines 0.572 (deg)"));
		
		File dir = graph("correct");
		assertTrue(read(dir, "plate-01.dat").contains("\n30.0\t110080\n"));
	}
	
	@Test
	public void saturationTimeLeavesTheRangeOut() throws Exception {
		fill(0, 100, 8040, 3996, 6000);
		spot(1000, 65535);
		open("plate.img");
		String table = read(graph("saturation"), "ST_plate.xls");
		assertTrue(table.contains("\nplate-01.dat\t5\t100") && table.contains("\t0.0 - 0.0\tsaturation\n"));
		
		press("option", "saturation 2θ=29 2θ_0=31");
		table = read(graph("saturation"), "ST_plate.xls");
		assertTrue(table.contains("\nplate-01.dat\t181\t2") && table.contains("\t29.0 - 31.0")); // the 40000 line
	}
	
	@Test
	public void dataCheckWarnsOfMinimum() throws Exception {
		spot(1000, 0); spot(2000, 65535);
		open("bare.img");
		String table = read(graph("saturation"), "ST_bare.xls");
		assertTrue(table.contains("\tminimum\n") && table.contains("\tsaturation and minimum\n"));
		assertFalse(out().contains("DataCheck minimum"));
		
		graph("number=1 saturation");
		assertTrue(out().contains("DataCheck minimum"));
	}
}
