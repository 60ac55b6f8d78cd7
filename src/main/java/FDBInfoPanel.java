/*
 * A panel with a labelled author field above a labelled, scrollable comment area. The constructor
 * flag sets whether both can be edited. The setters and getters read and write the component text
 * directly.
 */
import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class FDBInfoPanel extends JPanel {

	// メンバ
	JTextField fieldAuther = new JTextField(18) ;
	JTextArea areaComment = new JTextArea(10,15) ;

	// コンストラクタ
	public FDBInfoPanel(boolean activateF) {
		// 各コンポーネントの有効設定
		fieldAuther.setEditable(activateF) ;
		areaComment.setEditable(activateF) ;

		// 中央パネルの組み立て
		JPanel panelAuther = new JPanel() ;

		panelAuther.add(new JLabel("作者：")) ;
		panelAuther.add(fieldAuther) ;
		
		JPanel panelComment = new JPanel() ;
		panelComment.setLayout(new BorderLayout()) ;
		panelComment.add(new JLabel("コメント："), BorderLayout.NORTH) ;
		// The comment area is sized to 10 rows by 15 columns, and the scroll pane handles longer
		// text.
		panelComment.add(new JScrollPane(areaComment), BorderLayout.CENTER) ;

		setLayout(new BorderLayout()) ;
		// The author row keeps its preferred height at the top, while the comment area fills the
		// remaining space in the centre.
		add(panelAuther, BorderLayout.NORTH) ;
		add(panelComment, BorderLayout.CENTER) ;
	}

	// 作者の設定
	public void setAuther(String aut){
		fieldAuther.setText(aut) ;
	}

	// アクセサ
	public String getAuther() {
		return fieldAuther.getText() ;
	}

	// コメントの設定
	public void setComment(String com) {
		areaComment.setText(com) ;
	}

	// アクセサ
	public String getComment() {
		return areaComment.getText() ;
	}

}
