/*
 * Reads fixed-size 16-bit raw images, finds direct-beam spots, and turns a horizontal band to the
 * right of each spot into an intensity profile with one point per column, 0.01 apart on the 2θ
 * axis. Three buttons drive it: open loads and rotates the raw file; option sets the search
 * threshold, centroid mode, tilt and a 2θ exclusion range, and can measure the tilt at once; graph
 * runs beam detection and then getProfile. Detection fills CENX/CENY from index 1 and sets DATA to
 * the beam count. For each beam, getProfile copies the centre into XX/YY and the beam number into
 * DN, then starts a worker thread that runs getGraph, autoSave and optionally saveImage; these
 * pass data to each other through the TTH_I and DXEND fields. The event thread waits in a modal
 * progress dialog that the worker closes, then joins the worker, so beams are processed one at a
 * time before calcSaturation writes a summary table.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.gui.Line;
import ij.gui.Roi;
import ij.io.DirectoryChooser;
import ij.io.FileInfo;
import ij.io.FileOpener;
import ij.io.OpenDialog;
import ij.plugin.frame.PlugInFrame;
import ij.process.ImageProcessor;
import ij.process.ShortProcessor;
import ij.text.TextPanel;
import ij.text.TextWindow;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public class Powder_Tools
	extends PlugInFrame
	implements
	ActionListener {
	/**
	 * IMP and IP hold the image and processor used by the last action, and every later step reads
	 * these fields rather than the current window.
	 */
	ImagePlus		IMP;
	ImageProcessor	IP;
	
	JButton			button;						// Progress dialogのボタン
	
	String			PATH;						// 画像のフルパス
	String			DIR;						// 画像のディレクトリ
	String			NAME;						// 画像名（拡張子つき）
	
	String			HEAD;						// dat,profileの頭文字
	
	int				W, H;
	boolean			canceled		= false;
	/**
	 * In directSearch the box spans X0..X0+WP and Y0..Y0+HP inclusive; manualDirect stores the
	 * ROI's full width and height here instead.
	 */
	int				X0, Y0, WP, HP;				// ROIの値
	/**
	 * Beam count found by detection, used as a loop bound; the graph dialog can overwrite it.
	 */
	double			DATA			= 0;
	double			THRES			= 0.5;		// 画像の閾値
	
	/**
	 * Beam centres are stored from index 1, so at most 49 beams fit.
	 */
	double[]		CENY			= new double[50];
	double[]		CENX			= new double[50];
	
	// ダイアログの選択値
	private boolean	CENTROID		= false;	// ROI 重心をダイレクト中心とする
											
	private boolean	USE_TILT		= false;	// IP の傾きを利用するか
	double			TILT_DEG		= 0.0;		// IP の傾き
												
	double			INTE			= 51;		// 積算幅(pixel)
												
	private boolean	PNG				= true;
	double			NUM				= 1;
	
	private boolean	SATU			= true;
	double			TIME			= 5;
												
	int				DN;							// For Dialog dat
	int				XX, YY;
	int				gr;
	/**
	 * Row 0 holds the column offset divided by 100 and row 1 the summed intensity; 8041 slots
	 * cover the widest band, 8040 columns when XX is 0.
	 */
	double[][]		TTH_I			= new double[2][8041];	// プロファイル格納配列
	
	int				DXSTA, DXEND;
	int				DYSTA, DYEND;
	
	/**
	 * Static, so the flag and range carry over between plugin windows until getProfile resets
	 * them.
	 */
	static boolean	chg_range_satu	= false;
	static double	range_from		= 0; // 2θ to delete from saturation time 
	static double	range_to		= 0; // 2θ to delete from saturation time
										
	public Powder_Tools() {
		super("Powder Tools");
		// versionLessThan returns true on older ImageJ and shows its own message; the window is
		// then left without buttons.
		if (IJ.versionLessThan("1.47")) {
			return;
		}
		
		IJ.showStatus("Powder Tools 3.31");
		
		// 3つのボタン作成
		JButton b1 = new JButton("IPオープン");
		b1.addActionListener(this);
		// actionPerformed dispatches on these command strings, so the two must match.
		b1.setActionCommand("open");
		
		JButton b2 = new JButton("その他の機能");
		b2.addActionListener(this);
		b2.setActionCommand("option");
		
		JButton b3 = new JButton("グラフ化");
		b3.addActionListener(this);
		b3.setActionCommand("profile");
		
		// 背景色
		b1.setBackground(new Color(204, 255, 255));
		b2.setBackground(new Color(204, 255, 255));
		b3.setBackground(new Color(204, 255, 255));
		
		// ボタンの四角消す
		b1.setFocusPainted(false);
		b2.setFocusPainted(false);
		b3.setFocusPainted(false);
		
		// ボタンのパネル
		JPanel p = new JPanel();
		p.setLayout(new GridLayout(3, 1));
		p.add(b1); p.add(b2); p.add(b3);
		
		// つくったパネルをアドオンバーに置く
		add(p); pack();
		setBounds(800, 150, 220, 150);
		setVisible(true);
	}
	
	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();
		
		if (cmd.equals("open")) {
			fileSelect();
			
		} else if (cmd.equals("option")) { // はり付けた画像のIP座標を読みとって傾きを計算する
			optionDialog();
			if (canceled) {return;}
			// The tilt is measured straight after the dialog on whatever image is current, so the
			// image and any line ROI must be ready before choosing option.
			if (USE_TILT) {calcInclination();}
			
		} else if (cmd.equals("profile")) {
			IMP = WindowManager.getCurrentImage();
			
			if (IMP == null) { // 開いているイメージが無ければ
				IJ.showMessage("There are no images open.");
				return;
			}
			
			// In centroid mode a ROI is required; the centre of its bounding box becomes the
			// single beam.
			if (CENTROID) { // ROI 重心からダイレクトビーム測定
				Roi roi = IMP.getRoi();
				if (roi == null) {
					IJ.showMessage("ROI がありません.");
					return;
				}
				manualDirect();
			} else { // 自動ダイレクトビーム測定
				directSearch();
			}
			// Both branches leave CENX, CENY and DATA set, which getProfile relies on.
			getProfile();
			
		}
	}
	
	// ファイルを選択して開く
	private void fileSelect() {
		DIR = "";
		NAME = "";
		PATH = "";
		
		OpenDialog od = new OpenDialog("File Select", null);
		
		DIR = od.getDirectory(); if (DIR == null) {return;}
		NAME = od.getFileName();
		PATH = DIR + NAME;
		
		// The raw layout is 4096 × 8040 unsigned 16-bit pixels, big-endian; after the left
		// rotation the image is 8040 wide and 4096 high, which the fixed 8040-column limits and
		// 4096-row arrays elsewhere assume.
		FileInfo fi = new FileInfo();
		fi.fileType = FileInfo.GRAY16_UNSIGNED;
		fi.intelByteOrder = false;
		fi.whiteIsZero = true;
		fi.width = 4096;
		fi.height = 8040;
		fi.fileName = NAME;
		fi.directory = DIR;
		FileOpener fo = new FileOpener(fi);
		
		IMP = fo.open(true);
		IJ.run("Rotate 90 Degrees Left");
	}
	
	private void optionDialog() {
		canceled = false;
		
		GenericDialog gd = new GenericDialog("Option Dialog");
		gd.addNumericField("ダイレクトサーチの強度閾値 :", THRES, 2);
		gd.addCheckbox("ROI 重心をダイレクト中心とする", CENTROID);
		gd.addCheckbox("IP の傾きを算出し、グラフ化に利用", USE_TILT);
		gd.addMessage("");
		gd.addCheckbox("Saturation timeでの計算から除外", chg_range_satu);
		gd.addNumericField("2θ From(deg) :", range_from, 2);
		gd.addNumericField("2θ To(deg) :", range_to, 2);
		gd.showDialog(); if (gd.wasCanceled()) { canceled = true; return;}
		
		// getNext* values come back in the order the fields were added, so the add and read lists
		// must change together.
		THRES = gd.getNextNumber();
		CENTROID = gd.getNextBoolean();
		USE_TILT = gd.getNextBoolean();
		chg_range_satu = gd.getNextBoolean();
		range_from = gd.getNextNumber();
		range_to = gd.getNextNumber();
	}
	
	// IP の傾きを計算する
	private void calcInclination() {
		IMP = WindowManager.getCurrentImage();
		if (IMP == null) { // 開いているイメージが無ければ
			IJ.showMessage("There are no images open.");
			return;
		}
		
		double				x1 = 0, x2 = 0, y1 = 0, y2 = 0, v1 = 0, v2 = 0;
		double				rad;
		
		Roi					roi = IMP.getRoi();
		IP = IMP.getProcessor();
		
		if (roi == null || roi.getType() != Roi.LINE) { // ROIが直線でなければ画像より自動計算
			// Walks down from row 1 in columns 500 and 7500 until a pixel reaches 5000. Example:
			// y1 = 110 and y2 = 103 give atan(7/7000) = 0.001 rad, shown as 0.057 deg.
			while (v1 < 5000) {
				y1++;
				v1 = IP.getf(500, (int) y1);
			}
			while (v2 < 5000) {
				y2++;
				v2 = IP.getf(7500, (int) y2);
			}
			
			IJ.makeLine(500, y1, 7500, y2);
			
			rad = Math.atan((y1 - y2) / 7000);
			// This floors to thousandths of a degree, so negative angles move away from zero.
			TILT_DEG = Math.floor(180.0 * rad / Math.PI * 1000.0) / 1000.0;
			IJ.showMessage("It inclines " + TILT_DEG + " (deg)");
			
		} else { // ROIが直線ならROI使用して計算
			// A straight-line ROI: a right end higher on screen gives a positive angle, matching
			// the upward shift in getGraph.
			Line line = (Line) IMP.getRoi();
			x1 = line.x1;
			y1 = line.y1;
			x2 = line.x2;
			y2 = line.y2;
			rad = Math.atan((y1 - y2) / (x2 - x1));
			TILT_DEG = Math.floor(180.0 * rad / Math.PI * 1000.0) / 1000.0;
			IJ.showMessage("It inclines " + TILT_DEG + " (deg)");
		}
	}
	
	private void directSearch() {
		//４つの値X0,Y0,WP,HPを取得
		IP = IMP.getProcessor();
		Roi roi = IMP.getRoi();
		// Without a rectangle ROI, the search box is columns 175..285 and rows 120..4070; ROI
		// types other than line or rectangle keep the previous call's box.
		if (roi == null) { // ROIがなければ
			X0 = 175; Y0 = 120; WP = 110; HP = 3950;
		} else if (roi != null & roi.getType() == Roi.LINE) { // ROIが線の場合
			X0 = 175; Y0 = 120; WP = 110; HP = 3950;
		} else if (roi != null & roi.getType() == Roi.RECTANGLE) { // ROIが四角の場合
			Rectangle rct = IMP.getRoi().getBounds();
			// The loops include X0 + WP and Y0 + HP, so these are the rectangle's last column and row.
			X0 = rct.x; Y0 = rct.y; WP = rct.width - 1; HP = rct.height - 1;
		}
		
		DATA = 0.0;
		
		int ROIX0 = X0;
		int ROIX1 = X0 + WP;
		int ROIY0 = Y0;
		int ROIY1 = Y0 + HP;
		
		double[] YQL = new double[4096];
		double MAX_YQL = 0.0;
		double[] XQL = new double[8040];
		int[] YU = new int[50];
		int[] YD = new int[50];
		int[] XU = new int[50];
		int[] XD = new int[50];
		double[] SUMY = new double[8040];
		double SUMY_MAX = 0.0;
		double D_POSI = 0.0;
		
		// y方向にX0からX1まで累積、X軸y方向に積算、最大のスポットを検出
		for (int ay = ROIY0; ay <= ROIY1; ay++) {
			for (int ax = ROIX0; ax <= ROIX1; ax++) {
				SUMY[ax] = SUMY[ax] + IP.getf(ax, ay);
			}
		}
		
		// D_POSI is the column with the largest sum over the box; on ties, the first such column
		// wins.
		for (int sc = ROIX0; sc <= ROIX1; sc++) {
			if (SUMY[sc] > SUMY_MAX) {SUMY_MAX = SUMY[sc]; D_POSI = sc;}
		}
		
		// y方向累積＝x方向プロファイルにして、ピーク、閾値、ピークの上側、下側の座標を洗い出す
		for (int iy = ROIY0; iy <= ROIY1; iy++) {
			// Each row's profile value sums the 21 columns from D_POSI-10 to D_POSI+10.
			for (int dx = (int) D_POSI - 10; dx <= (int) D_POSI + 10; dx++) {
				YQL[iy] = YQL[iy] + IP.getf(dx, iy); //x方向ｙフロファイル
			}
		}
		
		for (int a = ROIY0; a <= ROIY1; a++) {
			if (YQL[a] > MAX_YQL) {MAX_YQL = YQL[a];}
		}
		
		double ThresY = MAX_YQL * THRES;
		
		// Each row where the profile rises through ThresY starts one beam. Example: values
		// 0,60,80,60,0,70,0 with a maximum of 80 and THRES 0.5 give a threshold of 40 and two
		// rises, so DATA is 2.
		for (int h = ROIY0; h <= ROIY1; h++) {
			if (YQL[h] >= ThresY && YQL[h - 1] < ThresY) {DATA = DATA + 1;}
		}
		
		int ST = 0;
		
		// YU is the first row at or above the threshold after the previous beam's falling row, and
		// YD is the first row from YU at or below it.
		for (int d = 1; d <= DATA; d++) {
			if (d <= 1) {ST = ROIY0;}
			if (d >= 2) {ST = YD[d - 1];}
			for (int b = ST; b <= ROIY1; b++) {
				if (YQL[b] >= ThresY) {YU[d] = b; break;}
			}
			for (int c = YU[d]; c <= ROIY1; c++) {
				if (YQL[c] <= ThresY) {YD[d] = c; break;}
			}
		}
		
		// ダイレクトビーム中心y
		for (int e = 1; e <= DATA; e++) {
			// Integer division already truncates; YU = 2000 and YD = 2011 give centre row 2005.
			CENY[e] = Math.floor((YU[e] + YD[e]) / 2);
		}
		
		// ↓x方向中心の計算
		
		double[] ThresX = new double[50];
		
		// X方向ピーク
		for (int f = 1; f <= DATA; f++) {
			// XQL is reused here as each beam's maximum along row CENY; starting at 0.1 means a
			// row of zeros still gives a threshold of 0.05.
			XQL[f] = 0.1;
			for (int g = ROIX0; g <= ROIX1; g++) {
				double QL = IP.getf(g, (int) CENY[f]);
				if (QL > XQL[f]) {XQL[f] = QL;}
				ThresX[f] = XQL[f] * 0.5;
			}
		}
		
		// Threシュホルドの上、下側のx座標特定
		for (int s = 1; s <= DATA; s++) {
			double[] QLU = new double[50];
			double[] QLD = new double[50];
			for (int t = ROIX0; t <= ROIX1; t++) {
				QLU[s] = IP.getf(t, (int) CENY[s]);
				if (QLU[s] >= ThresX[s]) {XU[s] = t; break;}
			}
			// The falling edge is searched from 7 columns past the rising edge, so a dip inside
			// those columns cannot end the spot.
			for (int u = XU[s] + 7; u <= ROIX1; u++) {
				QLD[s] = IP.getf(u, (int) CENY[s]);
				if (QLD[s] <= ThresX[s]) {XD[s] = u; break;}
			}
		}
		
		// ダイレクトビーム中心x
		for (int v = 1; v <= DATA; v++) {
			CENX[v] = Math.floor((XU[v] + XD[v]) / 2);
		}
		
		// Point直接打ち
		for (int i = 1; i <= DATA; i++) {
			// With Shift held, each makePoint adds to the point selection instead of replacing it,
			// so every centre is shown; releasing Shift afterwards keeps later selections normal.
			IJ.setKeyDown(KeyEvent.VK_SHIFT); IJ.makePoint((int) CENX[i], (int) CENY[i]);
		}
		IJ.setKeyUp(KeyEvent.VK_SHIFT);
	}

	private void manualDirect() {
		//CENX,CENYを取得
		IP = IMP.getProcessor();
		
		Rectangle rct = IMP.getRoi().getBounds();
		X0 = rct.x; Y0 = rct.y; WP = rct.width; HP = rct.height;
		
		DATA = 1;
		// The centre uses integer division: a box at x 100 with width 51 gives column 125.
		CENX[1] = WP / 2 + X0;
		CENY[1] = HP / 2 + Y0;
		
		IJ.makePoint((int) CENX[1], (int) CENY[1]);
	}
	
	private void getProfile() {
		canceled = false;
		
		// title-00123456.tif の head 部分を HEAD に
		String img_title = IMP.getTitle();
		// split takes a regex, hence the escaped dot; HEAD is the title up to its first dot.
		String[] title_Ary = img_title.split("\\."); // . で分割
		HEAD = title_Ary[0];
		
		if (!USE_TILT) {
			TILT_DEG = 0.0; doDialog0();
		} else if (USE_TILT) {
			// doDialog1 clears USE_TILT for its checkbox; leaving the box unticked there also
			// zeroes the angle that getGraph uses.
			doDialog1();
			if (!USE_TILT) {TILT_DEG = 0.0;}
		}
		if (canceled) {return;}
		
		FileInfo fi = IMP.getOriginalFileInfo();
		DirectoryChooser.setDefaultDirectory(fi.directory);
		DirectoryChooser dc = new DirectoryChooser("Select directory");
		DIR = dc.getDirectory();
		
		if (DIR == null) {return;}
		
		// (int)DATA分回す DNを1ずつ増やす
		for (int pr = 1; pr <= (int) DATA; pr++) {
			// The loop runs to the DATA value from the dialog, and each pass rewrites the DN, XX
			// and YY fields that the worker reads.
			DN = pr;
			XX = (int) CENX[pr];
			YY = (int) CENY[pr];
			
			// スレッド開始 → Progress Situation問い合わせ → join待ち　→ Progress Situationで正常終了選択->finish
			Thread threadA = new Thread(new Runnable() {
				public void run() {
					getGraph();
					autoSave();
					if (PNG) {saveImage();}
					// Clicked on the event thread, so only once Progress Situation is open and waiting.
					SwingUtilities.invokeLater(() -> button.doClick()); //Progress Situationの待ちを解除する
				}
			});
			
			// This runs on the event thread. progressView blocks in a modal dialog until the
			// worker's click closes it, and join then waits for the worker before the fields
			// change for the next beam.
			threadA.start();
			try {
				progressView(); threadA.join();
			} catch (Exception e) {}
		}
		
		// STデータチェック
		if (SATU) {calcSaturation(); }
		// Option values apply to one run only; the threshold and exclusion range go back to
		// defaults after each graphing.
		THRES = 0.5; chg_range_satu = false; range_from = 0.0; range_to = 0.0; // 閾値と２θ除外範囲リセット
		
	}
	
	private void progressView() {
		// Because the dialog is modal, setVisible below blocks the caller while still handling
		// queued events such as the worker's click.
		JDialog jd = new JDialog(this, "Save Start", true);
		
		// A new button is made on each call; the worker's queued click runs only after this
		// assignment, so it always reaches the current button.
		button = new JButton("   Progress Situation   ");
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				jd.dispose();
			}
		});
		
		JPanel p1 = new JPanel();
		jd.getContentPane().add(p1, BorderLayout.CENTER);
		p1.setLayout(new BoxLayout(p1, BoxLayout.PAGE_AXIS));
		p1.setBorder(
				BorderFactory.createTitledBorder(
						BorderFactory.createLineBorder(Color.black), ""));
		
		JProgressBar progress = new JProgressBar(0, 100);
		// Percentage of beams started; the second of four shows 50.
		progress.setValue((int) ((DN * 100) / DATA));
		progress.setStringPainted(true);
		
		Dimension sp1 = new Dimension(30, 3);
		p1.add(progress); p1.add(Box.createRigidArea(sp1)); p1.add(button);
		
		jd.setSize(new Dimension(200, 90));
		jd.setLocationRelativeTo(null); //画面中央置き
		jd.setVisible(true);
	}
	
	private void doDialog0() {
		GenericDialog gd = new GenericDialog("グラフ化メニュー");
		gd.addNumericField("Number of DATA :", DATA, 0);
		gd.addNumericField("Width (pixel) :", INTE, 0);
		
		gd.addMessage("Save data as  xxxxx-NN.dat");
		gd.addStringField("xxxxx :", HEAD, 12);
		gd.addNumericField("NN starts from :", NUM, 0);
		gd.addCheckbox("Plus PNG as  xxxxx-NN.png", PNG);
		
		gd.addCheckbox("Saturation Time Check", SATU);
		gd.addNumericField("Exposure Time(min) :", TIME, 0);
		
		gd.showDialog(); if (gd.wasCanceled()) { canceled = true; return;}
		
		DATA = gd.getNextNumber();
		INTE = gd.getNextNumber();
		HEAD = gd.getNextString();
		NUM = gd.getNextNumber();
		PNG = gd.getNextBoolean();
		
		SATU = gd.getNextBoolean();
		TIME = gd.getNextNumber();
	}
	
	private void doDialog1() {
		GenericDialog gd = new GenericDialog("グラフ化メニュー");
		gd.addNumericField("Number of DATA :", DATA, 0);
		gd.addNumericField("Width (pixel) :", INTE, 0);
		
		gd.addStringField("xxxxx :", HEAD, 12);
		gd.addNumericField("NN starts from :", NUM, 0);
		gd.addMessage("");
		
		gd.addCheckbox("Saturation Time Check", SATU);
		gd.addNumericField("Exposure Time(min) :", TIME, 0);
		
		// Cleared so the checkbox starts unticked; a cancel restores true so the option stays
		// chosen.
		USE_TILT = false;
		gd.addMessage("");
		gd.addCheckbox("Correct inclination", USE_TILT);
		gd.addNumericField("Angle (deg) :", TILT_DEG, 3);
		gd.showDialog(); if (gd.wasCanceled()) { canceled = true; USE_TILT = true; return;}
		
		// This dialog has no PNG field, so in tilt mode PNG keeps its earlier value.
		DATA = gd.getNextNumber();
		INTE = gd.getNextNumber();
		HEAD = gd.getNextString();
		NUM = gd.getNextNumber();
		SATU = gd.getNextBoolean();
		TIME = gd.getNextNumber();
		USE_TILT = gd.getNextBoolean();
		TILT_DEG = gd.getNextNumber();
	}
	
	
	private void getGraph() {
		double QL = 0, PSL = 0;
		DXSTA = XX; //XX0~X1、CENY-w/2~CENY+w/2 までの間でCPS强度を算出
		// DXEND is the number of rows autoSave writes: columns XX..8039, the image's last, give
		// 8040 - XX entries, indices 0 to DXEND-1.
		DXEND = 8040 - XX;
		
		double rad = Math.PI * TILT_DEG / 180;
		// Each column from the beam centre to column 8039 becomes one profile point at index i -
		// XX.
		for (int i = DXSTA; i < 8040; i++) { // startはX0ではなくてここCENXiで積算
			// The tilt moves the window up by floor(offset × tan(angle)) rows; at 0.1 deg, 1000
			// columns out, it sits 1 row higher.
			double y = Math.floor((i - DXSTA) * Math.tan(rad));
			int YI = YY - (int) y;
			// Both branches give the rows YI - floor(INTE/2) to YI + floor(INTE/2); INTE 51 and
			// INTE 50 both give YI-25 to YI+25.
			if ((INTE % 2) == 0) {          //wが偶数の時
				DYSTA = YI - (int) INTE / 2;
				DYEND = YI + (int) INTE / 2;
			} else {                             //wが奇数の時
				DYSTA = YI - ((int) INTE - 1) / 2;
				DYEND = YI + ((int) INTE - 1) / 2;
			}
			int tth = i - DXSTA;
			for (int ic = DYSTA; ic <= DYEND; ic++) {
				QL = IP.getf(i, ic);
				// Each pixel maps to floor(10^(4·QL/65535)), so 0 gives 1 and 65535 gives 10000;
				// the band's sum becomes the point's intensity.
				PSL = PSL + Math.floor(Math.pow(10, 4 * (QL / 65535.0)));
			}
			// One column is 0.01 on the axis, the same scale that calcSaturation's range/0.01
			// uses.
			TTH_I[0][tth] = tth / 100.0;
			TTH_I[1][tth] = PSL;
			PSL = 0;
		}
	}
	
	// 各データの飽和時間とため込み率を計算
	private void calcSaturation() {
		IJ.wait(100);
		double rad = Math.PI * TILT_DEG / 180.0;
		double[] QLMAX = new double[50];
		double[] QLMINI = new double[50];
		double[] PSLMAX = new double[50];
		double[] S_TIME = new double[50];
		double[] PERCENT = new double[50];
		
		// 結果をテキストウィンドウで開き、飽和時間S_TIMEとため込み率PERCENTを記録
		TextWindow resultsWindow = new TextWindow("ST_" + HEAD, "", 550, 300);
		
		TextPanel tp = resultsWindow.getTextPanel();
		tp.setColumnHeadings("データ名\t飽和時間(分)\tため込み率\t2θ除外(deg)\tData Check");
		
		// DATAごとの処理
		int n_mini = 0;
		for (int ar = 1; ar <= (int) DATA; ar++) {
			QLMAX[ar] = 0;
			QLMINI[ar] = 65535.0;
			// The search starts 20 columns past the centre, and this local DXSTA also serves as
			// the tilt origin here and in the background loop.
			int DXSTA = (int) CENX[ar] + 20;
			int DXEND = 8040;
			// INTE幅の範囲で最大値を探す
			for (int i = DXSTA; i < DXEND; i++) {
				// With exclusion on, columns whose distance from the beam centre lies strictly between
				// range_from/0.01 and range_to/0.01 are skipped; 10 to 12 deg skips 1001 to 1199 past it.
				if (!chg_range_satu || i - (int) CENX[ar] <= (int) (range_from / 0.01) || i - (int) CENX[ar] >= (int) (range_to / 0.01)) {
					double y = Math.floor((i - DXSTA) * Math.tan(rad));
					int DYSTA, DYEND;
					if (INTE % 2 == 0) {          //wが偶数の時
						DYSTA = (int) CENY[ar] - (int) y - (int) INTE / 2;
						DYEND = (int) CENY[ar] - (int) y + (int) INTE / 2;
					} else {                             //wが奇数の時
						DYSTA = (int) CENY[ar] - (int) y - ((int) INTE - 1) / 2;
						DYEND = (int) CENY[ar] - (int) y + ((int) INTE - 1) / 2;
					}
					for (int ic = DYSTA; ic <= DYEND; ic++) {
						double iQL = IP.getf(i, ic);
						if (iQL >= QLMAX[ar]) {
							QLMAX[ar] = iQL;
						}
					}
				}
			}
			// 背景側
			int CXSTA = (int) CENX[ar] + 1000;
			// The background minimum is taken over columns 1000 to 7500 past the centre in the
			// same tilted band; a zero minimum marks the data as "minimum".
			int CXEND = (int) CENX[ar] + 7500;
			
			for (int j = CXSTA; j <= CXEND; j++) {
				double y = Math.floor((j - DXSTA) * Math.tan(rad));
				int DYSTA, DYEND;
				if (INTE % 2 == 0) {
					DYSTA = (int) CENY[ar] - (int) y - (int) INTE / 2;
					DYEND = (int) CENY[ar] - (int) y + (int) INTE / 2;
				} else {
					DYSTA = (int) CENY[ar] - (int) y - ((int) INTE - 1) / 2;
					DYEND = (int) CENY[ar] - (int) y + ((int) INTE - 1) / 2;
				}
				for (int jc = DYSTA; jc <= DYEND; jc++) {
					double jQL = IP.getf(j, jc);
					if (jQL <= QLMINI[ar]) {
						QLMINI[ar] = jQL;
					}
				}
			} // end of CXSTA
			
			// 最大値からため込み率パーセントを求める ✕10^(4上限Count数)
			PSLMAX[ar] = Math.floor(Math.pow(10, 4 * (QLMAX[ar] / 65535.0)));
			
			// 飽和するまでの時間
			S_TIME[ar] = Math.floor((10000.0 / PSLMAX[ar]) * TIME);
			// A PSLMAX of 1000 gives S_TIME of 10 × TIME (50 minutes at the default 5) and PERCENT
			// of 10; PSLMAX tops out at 10000 for a pixel value of 65535.
			PERCENT[ar] = PSLMAX[ar] / 100.0;
			
			// DataCheck
			String check_data = "";
			// PSLMAX equals 10000 only when the maximum pixel is 65535.
			if (QLMINI[ar] > 0 && PSLMAX[ar] == 10000.0) {
				check_data = "saturation";
			} else if (QLMINI[ar] == 0 && PSLMAX[ar] < 10000.0) {
				check_data = "minimum"; n_mini++;
			} else if (QLMINI[ar] == 0 && PSLMAX[ar] == 10000.0) {
				check_data = "saturation and minimum";
			} else {
				check_data = "";
			}
			
			//テキストウインドウに内容を表示
			int seq = (int) NUM + (ar - 1);
			// Numbers have at least two digits: NUM 1 with the third beam gives -03, and seq 123
			// stays 123.
			String dig_string = String.format("%1$02d", seq);
			String file_name = HEAD + "-" + dig_string + ".dat";
			String range = range_from + " - " + range_to;
			tp.append(file_name + "\t" + (int) S_TIME[ar] + "\t" + (int) PERCENT[ar] + "％\t" + range + "\t" + check_data);
			
		}
		tp.append("\t" + (int) TIME + "分露光で計算\t");
		tp.setVisible(true);
		String xls_path = DIR + "ST_" + HEAD + ".xls";
		// The table text is written as ST_HEAD.xls in the chosen directory.
		tp.saveAs(xls_path);
		
		// DataCheck チェックデータの多さ注意喚起
		if (n_mini / DATA > 0.9) {
			// DATA is a double, so the ratio is real: 10 minimum out of 10 reaches this warning,
			// while 9 out of 10 (0.9) does not.
			IJ.showMessage("DataCheck minimumの数が9割を超えています.\nIPが傾いているかもしれませんのでご確認下さい.");
		}
	}
	
	private void autoSave() { //dat出力の前に出力ファイル[xxxx-nnn.dat]を存在確認
		// Same numbering as calcSaturation and saveImage, so the .dat file, the .png file and the
		// table row share a name.
		int seq = (int) NUM + (DN - 1);
		String dig_string = String.format("%1$02d", seq);
		String Path = DIR + HEAD + "-" + dig_string + ".dat";
		File data = new File(Path);

		// An existing file is never overwritten or appended to; that beam's data is skipped with a
		// log line.
		if(data.exists()) {
			String name = HEAD + "-" + dig_string + ".dat";
			IJ.log(name + " 出力エラー（ファイルは既に存在します）");
			return;
		}
		
		try{
			if(data.createNewFile())
				IJ.log(Path);
		}catch(Exception e){
		    IJ.log(Path + " 出力エラー（" + e.getMessage() + "）");
		}
		
		try {
			// Appends only when the path is now a writable file; a failed write is logged.
			if (checkBeforeWritefile(data)) {
				PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(data, true)));
				// Each line holds a 2θ value, a tab and an integer intensity, for example
				// "1.5\t342" at index 150.
				for (int j = 0; j <= DXEND - 1; j++) {
					pw.print(TTH_I[0][j]);
					pw.print("\t");
					pw.println((int) TTH_I[1][j]);
				}
				pw.close();
				if (pw.checkError()) {throw new IOException("write failed");}
			}
		} catch (IOException e) {
			IJ.log(Path + " 出力エラー（" + e.getMessage() + "）");
		}
	}
	
	private void saveImage() {
		ImageProcessor ip = IMP.getProcessor();
		// The band is 101 rows high, YY-50 to YY+50, and starts at the beam column.
		ShortProcessor sp = new ShortProcessor(8040 - XX, 101);
		for (int x = XX; x < 8040; x++) {
			for (int y = YY - 50; y <= YY + 50; y++) {
				float value = ip.getf(x, y);
				sp.setf(x - XX, y - (YY - 50), value); // 画像コピー
			}
		}
		// The band is inverted before being written as a 16-bit PNG.
		sp.invert();
		
		int seq = (int) NUM + (DN - 1);
		String dig_string = String.format("%1$02d", seq);
		String path = DIR + HEAD + "-" + dig_string + ".png";
		try {
			BufferedImage bi = sp.get16BitBufferedImage();
			ImageIO.write(bi, "png", new File(path));
		} catch (Exception e) {
			IJ.log(path + " 出力エラー（" + e.getMessage() + "）");
		}
	}

	/**
	 * Returns true only for an existing regular file that can be written.
	 */
	private static boolean checkBeforeWritefile(File data) {
		if (data.exists()) {
			if (data.isFile() && data.canWrite()) {
				return true;
			}
		}
		return false;
	}
	
}
