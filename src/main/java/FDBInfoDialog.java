/*
 * A modal dialog owned by the frame. It shows an author and a comment in a read-only FDBInfoPanel
 * with an OK button below. setInfoData fills both fields, and OK hides the dialog.
 */
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

public class FDBInfoDialog extends JDialog implements ActionListener {

	// メンバ
	FDBInfoPanel infoPanel = new FDBInfoPanel(false) ;

	// 下部パネル
	JButton buttonOk = new JButton("OK") ;

	// コンストラクタ
	public FDBInfoDialog(FDBFrame frm) {
		super(frm, "情報", true) ;		// 第3引数はModalか否か

		// 下部パネルの組み立て
		JPanel buttonPanel = new JPanel() ;
		buttonPanel.add(buttonOk) ;

		// 組み立て
		Container cp = getContentPane() ;
		cp.add(infoPanel, BorderLayout.CENTER) ;
		cp.add(buttonPanel, BorderLayout.SOUTH) ;

		pack() ;
		// Passing null centres the dialog on the screen, not on the frame.
		setLocationRelativeTo(null) ;

		buttonOk.addActionListener(this) ;
	}

	// 情報の設置
	public void setInfoData(String aut, String com) {
		// The text "no" means no value and is shown as "-"; both arguments must be non-null.
		if ( !aut.equals("no") ) infoPanel.setAuther(aut) ; else infoPanel.setAuther("-") ;
		if ( !com.equals("no") ) infoPanel.setComment(com) ; else infoPanel.setComment("-") ;
	}

	// アクションリスナ
	@Override
	public void actionPerformed(ActionEvent e) {
		Object object = e.getSource() ;
		if ( object == buttonOk ) {
			// The dialog is only hidden, not disposed, so it can be shown again with new data.
			this.setVisible(false) ;
		}
	}

}
