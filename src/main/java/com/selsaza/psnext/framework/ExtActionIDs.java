package com.selsaza.psnext.framework;

/**
 * Action id constants.
 */

public interface ExtActionIDs {

    /**
     * Each constant is a distinct Integer instance from new Integer, so compare ids with equals or
     * intValue, never with ==, which can fail between two boxes of the same number.
     */
    public static final Integer actionIdMinus99 = new Integer(-99);

    /**
     * The negative ids sit apart from the positive run; keep any new negative id unique across the
     * whole interface, since nothing here checks for clashes.
     */
    public static final Integer actionIdMinus98 = new Integer(-98);

    public static final Integer actionIdMinus97 = new Integer(-97);

    public static final Integer actionIdMinus96 = new Integer(-96);

    /**
     * Values run from 1 upward but not in order or without gaps: 43, 91 and others are absent, and
     * some ids are declared out of sequence further down.
     */
    public static final Integer actionId1 = new Integer(1);

    public static final Integer actionId2 = new Integer(2);

    public static final Integer actionId3 = new Integer(3);

    public static final Integer actionId4 = new Integer(4);

    public static final Integer actionId5 = new Integer(5);

    public static final Integer actionId6 = new Integer(6);

    public static final Integer actionId7 = new Integer(7);

    public static final Integer actionId8 = new Integer(8);

    public static final Integer actionId9 = new Integer(9);

    public static final Integer actionId10 = new Integer(10);

    public static final Integer actionId11 = new Integer(11);

    public static final Integer actionId12 = new Integer(12);

    public static final Integer actionId13 = new Integer(13);

    public static final Integer actionId14 = new Integer(14);

    public static final Integer actionId15 = new Integer(15);

    public static final Integer actionId16 = new Integer(16);

    public static final Integer actionId17 = new Integer(17);

    public static final Integer actionId18 = new Integer(18);

    public static final Integer actionId19 = new Integer(19);

    public static final Integer actionId20 = new Integer(20);

    public static final Integer actionId21 = new Integer(21);

    public static final Integer actionId22 = new Integer(22);

    public static final Integer actionId23 = new Integer(23);

    public static final Integer actionId24 = new Integer(24);

    public static final Integer actionId25 = new Integer(25);

    public static final Integer actionId26 = new Integer(26);

    public static final Integer actionId27 = new Integer(27);

    public static final Integer actionId28 = new Integer(28);

    public static final Integer actionId29 = new Integer(29);

    public static final Integer actionId30 = new Integer(30);

    public static final Integer actionId31 = new Integer(31);

    public static final Integer actionId32 = new Integer(32);

    public static final Integer actionId33 = new Integer(33);

    public static final Integer actionId34 = new Integer(34);

    public static final Integer actionId35 = new Integer(35);

    public static final Integer actionId36 = new Integer(36);

    public static final Integer actionId37 = new Integer(37);

    public static final Integer actionId38 = new Integer(38);

    public static final Integer actionId39 = new Integer(39);

    public static final Integer actionId40 = new Integer(40);

    public static final Integer actionId41 = new Integer(41);

    public static final Integer actionId42 = new Integer(42);

    /**
     * There is no actionId43; the run jumps from 42 to 44, so a new constant must not assume the
     * numbers are contiguous.
     */
    public static final Integer actionId44 = new Integer(44);

    public static final Integer actionId45 = new Integer(45);

    public static final Integer actionId46 = new Integer(46);

    public static final Integer actionId47 = new Integer(47);

    public static final Integer actionId48 = new Integer(48);

    public static final Integer actionId49 = new Integer(49);

    public static final Integer actionId50 = new Integer(50);

    public static final Integer actionId51 = new Integer(51);

    public static final Integer actionId52 = new Integer(52);

    public static final Integer actionId53 = new Integer(53);

    public static final Integer actionId54 = new Integer(54);

    public static final Integer actionId55 = new Integer(55);

    public static final Integer actionId56 = new Integer(56);

    public static final Integer actionId57 = new Integer(57);

    public static final Integer actionId58 = new Integer(58);

    public static final Integer actionId59 = new Integer(59);

    public static final Integer actionId60 = new Integer(60);

    public static final Integer actionId61 = new Integer(61);

    public static final Integer actionId62 = new Integer(62);

    public static final Integer actionId63 = new Integer(63);

    public static final Integer actionId64 = new Integer(64);

    public static final Integer actionId65 = new Integer(65);

    public static final Integer actionId66 = new Integer(66);

    public static final Integer actionId67 = new Integer(67);

    public static final Integer actionId68 = new Integer(68);

    public static final Integer actionId69 = new Integer(69);

    public static final Integer actionId70 = new Integer(70);

    public static final Integer actionId71 = new Integer(71);

    public static final Integer actionId72 = new Integer(72);

    public static final Integer actionId73 = new Integer(73);

    public static final Integer actionId74 = new Integer(74);

    public static final Integer actionId75 = new Integer(75);

    public static final Integer actionId76 = new Integer(76);

    public static final Integer actionId77 = new Integer(77);

    public static final Integer actionId78 = new Integer(78);

    public static final Integer actionId79 = new Integer(79);

    public static final Integer actionId80 = new Integer(80);

    public static final Integer actionId81 = new Integer(81);

    public static final Integer actionId82 = new Integer(82);

    public static final Integer actionId83 = new Integer(83);

    public static final Integer actionId84 = new Integer(84);

    public static final Integer actionId85 = new Integer(85);

    public static final Integer actionId86 = new Integer(86);

    public static final Integer actionId87 = new Integer(87);

    public static final Integer actionId88 = new Integer(88);

    public static final Integer actionId89 = new Integer(89);

    public static final Integer actionId90 = new Integer(90);

    /**
     * There is no actionId91; the run jumps from 90 to 92.
     */
    public static final Integer actionId92 = new Integer(92);

    public static final Integer actionId93 = new Integer(93);

    public static final Integer actionId94 = new Integer(94);

    public static final Integer actionId95 = new Integer(95);

    public static final Integer actionId96 = new Integer(96);

    public static final Integer actionId97 = new Integer(97);

    public static final Integer actionId98 = new Integer(98);

    public static final Integer actionId99 = new Integer(99);

    public static final Integer actionId100 = new Integer(100);

    public static final Integer actionId101 = new Integer(101);

    public static final Integer actionId102 = new Integer(102);

    public static final Integer actionId103 = new Integer(103);

    public static final Integer actionId104 = new Integer(104);

    public static final Integer actionId105 = new Integer(105);

    public static final Integer actionId106 = new Integer(106);

    public static final Integer actionId107 = new Integer(107);

    public static final Integer actionId108 = new Integer(108);

    public static final Integer actionId109 = new Integer(109);

    public static final Integer actionId110 = new Integer(110);

    public static final Integer actionId111 = new Integer(111);

    public static final Integer actionId112 = new Integer(112);

    public static final Integer actionId113 = new Integer(113);

    public static final Integer actionId114 = new Integer(114);

    public static final Integer actionId115 = new Integer(115);

    public static final Integer actionId116 = new Integer(116);

    public static final Integer actionId117 = new Integer(117);

    public static final Integer actionId118 = new Integer(118);

    public static final Integer actionId119 = new Integer(119);

    public static final Integer actionId120 = new Integer(120);

    public static final Integer actionId121 = new Integer(121);

    public static final Integer actionId122 = new Integer(122);

    public static final Integer actionId123 = new Integer(123);

    public static final Integer actionId124 = new Integer(124);

    public static final Integer actionId125 = new Integer(125);

    public static final Integer actionId126 = new Integer(126);

    public static final Integer actionId127 = new Integer(127);

    public static final Integer actionId128 = new Integer(128);

    public static final Integer actionId129 = new Integer(129);

    public static final Integer actionId130 = new Integer(130);

    public static final Integer actionId131 = new Integer(131);

    public static final Integer actionId132 = new Integer(132);

    public static final Integer actionId133 = new Integer(133);

    public static final Integer actionId134 = new Integer(134);

    public static final Integer actionId135 = new Integer(135);

    public static final Integer actionId136 = new Integer(136);

    public static final Integer actionId137 = new Integer(137);

    public static final Integer actionId138 = new Integer(138);

    public static final Integer actionId139 = new Integer(139);

    public static final Integer actionId140 = new Integer(140);

    public static final Integer actionId141 = new Integer(141);

    public static final Integer actionId142 = new Integer(142);

    /**
     * The run jumps from 142 to 149 here; 143 to 148 are declared further down, so search the
     * whole file before adding an id.
     */
    public static final Integer actionId149 = new Integer(149);

    public static final Integer actionId150 = new Integer(150);

    /**
     * 228 and 229 are declared among the 150s, well ahead of their neighbours, so a scan for free
     * numbers must cover the whole file.
     */
    public static final Integer actionId228 = new Integer(228);

    public static final Integer actionId229 = new Integer(229);

    public static final Integer actionId152 = new Integer(152);

    public static final Integer actionId153 = new Integer(153);

    public static final Integer actionId154 = new Integer(154);

    public static final Integer actionId155 = new Integer(155);

    public static final Integer actionId156 = new Integer(156);

    public static final Integer actionId157 = new Integer(157);

    public static final Integer actionId158 = new Integer(158);

    public static final Integer actionId159 = new Integer(159);

    public static final Integer actionId160 = new Integer(160);

    public static final Integer actionId161 = new Integer(161);

    public static final Integer actionId162 = new Integer(162);

    public static final Integer actionId164 = new Integer(164);

    public static final Integer actionId165 = new Integer(165);

    public static final Integer actionId166 = new Integer(166);

    public static final Integer actionId167 = new Integer(167);

    public static final Integer actionId168 = new Integer(168);

    public static final Integer actionId169 = new Integer(169);

    public static final Integer actionId170 = new Integer(170);

    public static final Integer actionId171 = new Integer(171);

    public static final Integer actionId172 = new Integer(172);

    public static final Integer actionId173 = new Integer(173);

    public static final Integer actionId174 = new Integer(174);

    public static final Integer actionId175 = new Integer(175);

    public static final Integer actionId176 = new Integer(176);

    public static final Integer actionId177 = new Integer(177);

    public static final Integer actionId178 = new Integer(178);

    public static final Integer actionId179 = new Integer(179);

    public static final Integer actionId180 = new Integer(180);

    public static final Integer actionId181 = new Integer(181);

    public static final Integer actionId182 = new Integer(182);

    public static final Integer actionId183 = new Integer(183);

    public static final Integer actionId184 = new Integer(184);

    public static final Integer actionId185 = new Integer(185);

    public static final Integer actionId186 = new Integer(186);

    public static final Integer actionId187 = new Integer(187);

    public static final Integer actionId188 = new Integer(188);

    public static final Integer actionId189 = new Integer(189);

    public static final Integer actionId190 = new Integer(190);

    public static final Integer actionId191 = new Integer(191);

    public static final Integer actionId192 = new Integer(192);

    public static final Integer actionId194 = new Integer(194);

    public static final Integer actionId195 = new Integer(195);

    public static final Integer actionId196 = new Integer(196);

    public static final Integer actionId197 = new Integer(197);

    public static final Integer actionId198 = new Integer(198);

    public static final Integer actionId199 = new Integer(199);

    public static final Integer actionId200 = new Integer(200);

    public static final Integer actionId201 = new Integer(201);

    public static final Integer actionId202 = new Integer(202);

    /**
     * The ids from here on fill gaps left earlier (143 to 148, 151, 163, 193) and continue past
     * 202; the number in each name matches its value, so the name, not the position, gives the id.
     */
    public static final Integer actionId145 = new Integer(145);

    public static final Integer actionId143 = new Integer(143);

    public static final Integer actionId144 = new Integer(144);

    public static final Integer actionId146 = new Integer(146);

    public static final Integer actionId147 = new Integer(147);

    public static final Integer actionId148 = new Integer(148);

    public static final Integer actionId163 = new Integer(163);

    public static final Integer actionId193 = new Integer(193);

    public static final Integer actionId151 = new Integer(151);

    /**
     * 225, 226 and 230 appear before 211 to 224; order in the file carries no meaning.
     */
    public static final Integer actionId225 = new Integer(225);

    public static final Integer actionId226 = new Integer(226);

    public static final Integer actionId230 = new Integer(230);

    public static final Integer actionId211 = new Integer(211);

    public static final Integer actionId212 = new Integer(212);

    public static final Integer actionId213 = new Integer(213);

    public static final Integer actionId214 = new Integer(214);

    public static final Integer actionId215 = new Integer(215);

    public static final Integer actionId216 = new Integer(216);

    public static final Integer actionId217 = new Integer(217);

    public static final Integer actionId218 = new Integer(218);

    public static final Integer actionId219 = new Integer(219);

    public static final Integer actionId220 = new Integer(220);

    public static final Integer actionId221 = new Integer(221);

    public static final Integer actionId222 = new Integer(222);

    public static final Integer actionId223 = new Integer(223);

    public static final Integer actionId224 = new Integer(224);

    /**
     * 227 is declared after 224 because 225, 226 and 228 to 230 were declared earlier; 231 to 244
     * then continue in order.
     */
    public static final Integer actionId227 = new Integer(227);

    public static final Integer actionId231 = new Integer(231);

    public static final Integer actionId232 = new Integer(232);

    public static final Integer actionId233 = new Integer(233);

    public static final Integer actionId234 = new Integer(234);

    public static final Integer actionId235 = new Integer(235);

    public static final Integer actionId236 = new Integer(236);

    public static final Integer actionId237 = new Integer(237);

    public static final Integer actionId238 = new Integer(238);

    public static final Integer actionId239 = new Integer(239);

    public static final Integer actionId240 = new Integer(240);

    public static final Integer actionId241 = new Integer(241);

    public static final Integer actionId242 = new Integer(242);

    public static final Integer actionId243 = new Integer(243);

    /**
     * 244 is the highest id declared; a new positive id above it cannot clash with any value in
     * this file.
     */
    public static final Integer actionId244 = new Integer(244);


    // The names the actions are known by elsewhere, each for the id its action class is registered under.

    public static final Integer ABOUT = actionId87;
    public static final Integer ADD_ASSIGNMENTS = actionId186;
    public static final Integer APPROVE = actionId182;
    public static final Integer AUTO_FIT_COLS = actionId20;
    public static final Integer AUTO_FIT_ROWS = actionId21;
    public static final Integer CLEAR = actionId6;
    public static final Integer CLOSE = actionId47;
    public static final Integer CLOSE_ALL = actionId48;
    public static final Integer COPY = actionId2;
    public static final Integer COST_ITEM_DISTR_VIEW = actionId112;
    public static final Integer CUT = actionId1;
    public static final Integer DELETE = actionId7;
    public static final Integer DYNAMIC_SPACER = actionIdMinus99;
    public static final Integer EVAL_TIME_RULES = actionId187;
    public static final Integer EXIT = actionId59;
    public static final Integer EXPORT_SNAPSHOT_TO_CLIPBOARD = actionId25;
    public static final Integer EXPORT_SNAPSHOT_TO_FILE = actionId26;
    public static final Integer EXPORT_XML = actionId128;
    public static final Integer FULL_SPACER = actionIdMinus98;
    public static final Integer HELP_GENERAL = actionId85;
    public static final Integer HELP_SUPPORT = actionId86;
    public static final Integer IMPORT_XML = actionId127;
    public static final Integer INSERT_AFTER = actionId5;
    public static final Integer LAYOUTS = actionId122;
    public static final Integer LOG_CAPTURE = actionId78;
    public static final Integer NAV_BAR_TOGGLE = actionId125;
    public static final Integer NEW = actionId45;
    public static final Integer OPEN = actionId46;
    public static final Integer OPTIONS = actionId62;
    public static final Integer PAGE_SETUP = actionId15;
    public static final Integer PASTE = actionId3;
    public static final Integer PASTE_SPECIAL = actionId231;
    public static final Integer PDF_PAGE_SETUP = actionId38;
    public static final Integer PERMISSION = actionId232;
    public static final Integer PERMISSIONS = actionId232;
    public static final Integer PRINT = actionId14;
    public static final Integer PRINTER_PAGE_SETUP = actionId37;
    public static final Integer PRINT_HTML = actionId39;
    public static final Integer PRINT_PDF = actionId24;
    public static final Integer PRINT_PREVIEW = actionId16;
    public static final Integer PROJECT_STATUS = actionId94;
    public static final Integer PROJECT_TREE = actionId202;
    public static final Integer PROJECT_TREE_VIEW = actionId202;
    public static final Integer PROJECT_VIEW = actionId106;
    public static final Integer PUBLISH = actionId53;
    public static final Integer REDO = actionId81;
    public static final Integer REDO_LIST = actionId82;
    public static final Integer REFRESH = actionId77;
    public static final Integer REOPEN = actionId114;
    public static final Integer REORG_TREE_VIEW = actionId154;
    public static final Integer RESORT = actionId131;
    public static final Integer REWORK = actionId183;
    public static final Integer RE_ORG_TREE_VIEW = actionId154;
    /** File Save: 49 sits in the file run (NEW 45, OPEN 46, CLOSE 47, CLOSE_ALL 48, SAVE_AS 51, SAVE_ALL 52); Initiator maps it to SaveAction. */
    public static final Integer SAVE = actionId49;
    public static final Integer SAVE_ALL = actionId52;
    public static final Integer SAVE_AS = actionId51;
    public static final Integer SAVE_AS_WORKING = actionId180;
    public static final Integer SELECT_ALL = actionId9;
    public static final Integer SEPARATOR = actionIdMinus96;
    public static final Integer SNAPSHOT_TO_CLIPBOARD = actionId25;
    public static final Integer SNAPSHOT_TO_FILE = actionId26;
    public static final Integer SPLIT_VIEW = actionId61;
    public static final Integer SUBMIT = actionId181;
    public static final Integer TASKSTEPS_DELETE = actionId7;
    public static final Integer TRACKING_OPTIONS = actionId70;
    public static final Integer UNDO = actionId79;
    public static final Integer UNDO_LIST = actionId80;
    public static final Integer VIEW_CONTROL = actionId120;
    public static final Integer VIEW_PREF_LIST = actionId88;
    public static final Integer ZOOM_IN = actionId10;
    public static final Integer ZOOM_OUT = actionId11;
    public static final Integer cmdReview = actionId184;
    public static final Integer cmdRework = actionId183;
}
