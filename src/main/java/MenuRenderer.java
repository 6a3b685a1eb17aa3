public class MenuRenderer { public static void loadLevel1(){} public static void loadLevel2(){} public static void loadLevel3(){} public static void loadLevel4(){}
public static void resetLevel1(){} public static void resetLevel2(){} public static void resetLevel3(){} public static void resetLevel4(){}
public static void startLevel1(){} public static void startLevel2(){} public static void startLevel3(){} public static void startLevel4(){}
public static void unloadLevel1(){} public static void unloadLevel2(){} public static void unloadLevel3(){} public static void unloadLevel4(){}
public static void updateLevel1(){} public static void updateLevel2(){} public static void updateLevel3(){} public static void updateLevel4(){} }
