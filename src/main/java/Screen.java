/*
 * Drives a three-dialog gate whose behaviour is set by platform properties: property 10 enables
 * it, property 11 sets a time limit in seconds, and property 12 sets a launch limit. The
 * constructor bumps a launch counter kept in the record "pc" and chooses the first stage. getValue
 * builds the dialogs lazily through reset, shows the dialog for m_stage and turns its soft-key
 * result into a return code. isUnlocked and setLevel change the stage from outside: setLevel
 * counts elapsed time only after a dialog has let play continue, and moves to stage 1 once the
 * limit passes.
 */
import javax.microedition.lcdui.Graphics;

public final class Screen implements Panel, Runnable {

	/**
	 * The dialog being shown; getValue compares it with m_screens[m_stage] to notice a stage
	 * change.
	 */
	private Dialog m_screen;
	private Dialog[] m_screens;
	
	/**
	 * Index into m_screens, 0 to 2.
	 */
	private int m_stage;
	
	private boolean m_finished;
	
	private String m_gameNameURL;
	
	private int m_count;
	private int m_nMax;
	
	private boolean m_hasURL;
	private boolean m_enabled;
	private boolean m_isRunning;
	
	private int m_frameTimeCnt;
	private int m_frameTimeMax;
	
	public Screen() {
		m_gameNameURL = Platform.getProperty(10);
		m_enabled = m_gameNameURL != null;
		// The literal "nolink" hides the soft key that opens the URL.
		m_hasURL = !"nolink".equals(m_gameNameURL);
		
		String strTemp = Platform.getProperty(11);
		if (strTemp != null) {
			// Seconds become milliseconds here, e.g. "30" gives 30000; 0 leaves the timer off.
			m_frameTimeMax = Integer.parseInt(strTemp) * 1000;			
		}
		
		strTemp = Platform.getProperty(12);
		if (strTemp != null) {
			m_nMax = Integer.parseInt(strTemp);
			if (m_nMax != 0) {
				byte[] bs = Platform.loadRecord("pc");
				if (bs != null)
					m_count = bs[0];
				else
					bs = new byte[1];
				// The count rises on every construction while a limit is set; for example, a
				// stored 3 with a limit of 3 becomes 4, which is over the limit and starts at
				// stage 1.
				m_count++;
				bs[0] = (byte)m_count;
				Platform.saveRecord("pc", bs, 1);
				
				if (m_count > m_nMax)
					m_stage = 1;
			}
		}
	}

	public boolean isUnlocked(int key) {
		if (!m_enabled)
			return false;
		
		// Key 2 reselects stage 0 or 1 by the launch count; key 4 stops the timer and selects
		// stage 2.
		if (key == 2) {
			Platform.setActive(false);
			if (m_count > m_nMax)
				m_stage = 1;
			else
				m_stage = 0;
			return true;
		}
		if (key == 4) {
			m_isRunning = false;
			m_stage = 2;
			return true;
		}
		return false;
	}

	public int getValue(int key) {
		if (!m_enabled)
			return 2;
		
		if (m_finished)
			return 0;
		
		int ret = 0;
		if (m_screens == null)
			reset();

		// A call that switches dialogs only activates the new one, so input reaches it from the
		// next call onwards.
		if (m_screen == null || m_screen != m_screens[m_stage]) {
			m_screen = m_screens[m_stage];
			m_screen.activate();
		} else {
			int[] bs = m_screen.update(key);
			if (bs != null) {
				// Results 1 and 5 return 4 and start the timer, 24 opens the URL and finishes, and
				// 6 finishes.
				if (bs[1] == 1) {
					ret = 4;
					m_isRunning = true;
				} else if (bs[1] == 24) {
					DChocMIDlet.openUrl(m_gameNameURL);
					m_finished = true;
				} else if (bs[1] == 5) {
					ret = 4;
					m_isRunning = true;
				} else if (bs[1] == 6) {
					m_finished = true;
				}
			}
		}
		// After a continue, the dialogs are dropped so the next getValue rebuilds them through
		// reset.
		if (ret != 0) {
			m_stage = 0;
			Platform.releaseResources();
			m_screen = null;
			m_screens = null;
		}
		if (m_finished) {
			// Failures from destroyApp are ignored.
			try {
				DChocMIDlet.getInstance().destroyApp(false);
			} catch (Exception e) {
			}
		}
		
		return ret;
	}

	public String getName() {
		if (!m_enabled)
			return null;
		return Platform.getText(-2);
	}
	
	public void run() {
	}

	public void onPointer(int px, int py) {
		if (!m_enabled)
			return;
		if (m_finished)
			return;
		if (m_screen != null)
			m_screen.handleInput(px, py);
	}

	public void reset() {
		String msg;
		String opt1 = Platform.getText(-2);
		String opt2;
		String opt3;
		if (m_nMax > 0) {
			// The remaining launches are m_nMax - m_count + 1, e.g. limit 5 and count 2 give 4.
			opt1 = new StringBuffer(String.valueOf(opt1)).append("\\n").append(Platform.format(Platform.getText(-2), new String[] { new StringBuffer().append(m_nMax - m_count + 1).toString() })).toString();
			if (m_count <= m_nMax)
				msg = Platform.getText(-2);
			else
				msg = Platform.getText(-2);
		} else
			msg = Platform.getText(-2);

		if (m_hasURL) {
			Platform.setSoftKeyText(24, 235, null, 0);
			opt2 = new StringBuffer(String.valueOf(msg)).append("\\n").append(Platform.getText(-2)).toString();
			opt3 = Platform.getText(-2);
		} else {
			opt3 = Platform.getText(-2);
			opt2 = new StringBuffer(String.valueOf(msg)).append("\\n").append(opt3).toString();
		}

		m_screens = new Dialog[3];

		String title = Platform.getText(-2);

		// opt1
		m_screens[0] = new Form();
		m_screens[0].configure(1, 2, 0);
		m_screens[0].showMessage(title, null, 1);
		m_screens[0].addImageItem(1, 1, opt1, null, 0);
		m_screens[0].setSoftKey(1, 0);
		m_screens[0].layout(Platform.getWidth(), Platform.getHeight());
		
		// opt2
		m_screens[1] = new Form();
		m_screens[1].configure(1, 2, 0);
		m_screens[1].showMessage(title, null, 1);
		m_screens[1].addImageItem(1, 1, opt2, null, 0);
		if (m_hasURL)
			m_screens[1].setSoftKey(24, 0);
		m_screens[1].setSoftKey(6, 1);
		m_screens[1].layout(Platform.getWidth(), Platform.getHeight());

		// opt3
		m_screens[2] = new Form();
		m_screens[2].configure(1, 2, 0);
		m_screens[2].showMessage(title, null, 1);
		m_screens[2].addImageItem(1, 1, opt3, null, 0);
		if (m_hasURL)
			m_screens[2].setSoftKey(24, 0);
		// Once the count is over the limit, stage 2 offers only the finishing key 6 instead of the
		// continue key 5.
		if (m_count > m_nMax)
			m_screens[2].setSoftKey(6, 1);
		else
			m_screens[2].setSoftKey(5, 1);		
		m_screens[2].layout(Platform.getWidth(), Platform.getHeight());
	}

	public int getCount() {
		// An enabled instance reports 4 and a disabled one reports 2.
		return m_enabled ? 4 : 2;
	}

	public void setLevel(int deltaTime) {
		if (!m_isRunning) {
			return;
		}
		if (m_frameTimeMax != 0) {
			m_frameTimeCnt += deltaTime;
			// When the elapsed total passes the limit, key 5 is sent to the MIDlet and the timer
			// stops until a dialog restarts it.
			if (m_frameTimeCnt > m_frameTimeMax) {
				m_stage = 1;
				m_isRunning = false;
				DChocMIDlet.getInstance().onKey(5);
			}
		}
	}

	public void paint(Graphics g) {
		if (!m_enabled)
			return;
		if (m_screen != null)
			m_screen.paintAt(g, 0, 0);
	}
}
