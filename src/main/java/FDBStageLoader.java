/**
 *
 *  ステージローダークラス FDBフレームに組み込まれる
 *  　ステージデータをステージセットファイルとブロックファイルから読み込む
 *
 */
public class FDBStageLoader {

    FDBFrame frame;
    /**
     * Holds the shared defaults read from the "000" setup file.
     */
    FDBSetFile s0;  //共通パズルデータ
    /**
     * Holds the current stage's settings; setStageData receives s0 alongside the stage lines.
     */
    FDBSetFile s1;  //個別パズルデータ

    String setupFileName;        //ステージセットファイル名
    String setupFileExtension;   //ステージセットファイル拡張子
    String blockFileName;        //ブロックファイル名
    String blockFileExtension;   //ブロックファイル拡張子

    String[] commonBlocksPlace;
    String[] stageBlocksPlace;

    //ステージセットファイル名、ブロックファイル名、拡張子はフレームのパラメータから取得
    public FDBStageLoader(FDBFrame frame) {

        this.frame = frame;

        //共通/個別パズルデータ作成
        s0 = new FDBSetFile(frame);
        s1 = new FDBSetFile(frame);

        // Each name is later combined as name + three-digit stage number + "." + extension, for
        // example s000.txt for the common file.
        setupFileName = frame.getParam("setupfilename", "s");
        setupFileExtension = frame.getParam("setupfileextension", "txt");
        blockFileName = frame.getParam("blockfilename", "b");
        blockFileExtension = frame.getParam("blockfileextension", "csv");

        //デフォルトのブロック配置
        String[] commonBlocksPlaceDefault = {

            "w1,w1,w1,w2,w3,w4,w3,w2,w1,w1,w1",
            "y1,y1,y1,y2,y3,y4,y3,y2,y1,y1,y1",
            "o1,o1,o1,o2,o3,o4,o3,o2,o1,o1,o1",
            "m1,m1,m1,m2,m3,m4,m3,m2,m1,m1,m1",
            "r1,r1,r1,r2,r3,r4,r3,r2,r1,r1,r1",
            "t1,t1,t1,t2,t3,t4,t3,t2,t1,t1,t1",
            "k1,k1,k1,k2,k3,k4,k3,k2,k1,k1,k1",
            "g1,g1,g1,g2,g3,g4,g3,g2,g1,g1,g1",
            "l1,l1,l1,l2,l3,l4,l3,l2,l1,l1,l1",
            "a1,a1,a1,a2,a3,a4,a3,a2,a1,a1,a1",
            "p1,p1,p1,p2,p3,p4,p3,p2,p1,p1,p1",
            "b1,b1,b1,b2,b3,b4,b3,b2,b1,b1,b1",
            "n0,n0,n0,n0,n0,n0,n0,n0,n0,n0,n0"

        };
        // The built-in layout has 13 rows of 11 comma-separated cells and is used when the common
        // block file yields no lines.
        commonBlocksPlace = commonBlocksPlaceDefault;

        //共通パズル初期設定を読み込み
        String[] commonData = frame.readTextFile(setupFileName + "000." + setupFileExtension);
        // Must run before loadStage, which uses s0.gStageStart and passes s0 to s1.
        s0.setDefaultData(commonData);

        //共通パズルのブロック配置を読み込み（空ならデフォルトのまま）
        commonData = frame.readTextFile(blockFileName + "000." + blockFileExtension);
        if (commonData.length > 0) commonBlocksPlace = commonData;

        //開始ステージを読み込み
        loadStage(s0.gStageStart, true);
    }


    // -----------------------------------------------------
    //　　ステージセットファイルとブロックファイルのステージ・ロード
    // -----------------------------------------------------

    public void loadStage(int stageNum, boolean ballFormatFlag) {

        // Zero-pads the stage number to three digits: 7 becomes s007.txt, 42 becomes s042.txt and
        // 123 becomes s123.txt; 1000 and above are used unpadded.
        String fileOrder;

        //ブロック配置リセット
        stageBlocksPlace = commonBlocksPlace;

        //個別パズル初期設定を読み込み
        if (stageNum >= 100) fileOrder = setupFileName + String.valueOf(stageNum) + "." + setupFileExtension;
        else if (stageNum >= 10) fileOrder = setupFileName + "0" + String.valueOf(stageNum) + "." + setupFileExtension;
        else fileOrder = setupFileName + "00" + String.valueOf(stageNum) + "." + setupFileExtension;

        String[] stageData = frame.readTextFile(fileOrder);
        s1.setStageData(stageData, ballFormatFlag, s0);


        //個別パズルのブロック配置を読み込み（空なら共通の配置のまま）
        if (stageNum >= 100) fileOrder = blockFileName + String.valueOf(stageNum) + "." + blockFileExtension;
        else if (stageNum >= 10) fileOrder = blockFileName + "0" + String.valueOf(stageNum) + "." + blockFileExtension;
        else fileOrder = blockFileName + "00" + String.valueOf(stageNum) + "." + blockFileExtension;

        stageData = frame.readTextFile(fileOrder);
        // With no lines read, stageBlocksPlace keeps referring to the same array as
        // commonBlocksPlace.
        if (stageData.length > 0) stageBlocksPlace = stageData;

    }

}
