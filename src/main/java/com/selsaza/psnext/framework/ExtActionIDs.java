/*
 * Gives the application's actions shared Integer ids, so that the code that registers an action
 * and the code that asks for it can meet on one value. The actionIdN fields hold the raw numbers.
 * The names below them are aliases: they point at those fields, at new ids of 245 and above, or at
 * other aliases. The MAIN_BAR, NAV_BAR and INFO_BAR runs at the end name default toolbar slots by
 * position. A Java field initializer may not name, by simple name, a field declared after it, so
 * each alias block must stay below every constant it refers to.
 */
package com.selsaza.psnext.framework;

/**
 * Action id constants.
 */

public interface ExtActionIDs {

    /**
     * Four negative ids sit apart from the positive run, and the names below use three of them.
     * DYNAMIC_SPACER takes -99, FULL_SPACER and SPACER take -98, and SEPARATOR and separator take
     * -96. No name refers to actionIdMinus97. Since these are negative, none of them can equal any
     * positive id added later.
     */
    public static final Integer actionIdMinus99 = new Integer(-99);

    public static final Integer actionIdMinus98 = new Integer(-98);

    public static final Integer actionIdMinus97 = new Integer(-97);

    public static final Integer actionIdMinus96 = new Integer(-96);

    /**
     * Every field here is built with the Integer(int) constructor, which always returns a new
     * object. Two fields made from the same number would be equal by equals but different by ==.
     * Aliases keep == working only because they point at the field itself, not at a second new
     * Integer with the same value.
     */
    public static final Integer actionId1 = new Integer(1);

    /**
     * CUT, COPY and PASTE take actionId1, actionId2 and actionId3, and MAIN_BAR_ACTION_8 to
     * MAIN_BAR_ACTION_10 resolve to these same three objects. COPY_CMD_ID is a second name for
     * actionId2.
     */
    public static final Integer actionId2 = new Integer(2);

    public static final Integer actionId3 = new Integer(3);

    public static final Integer actionId4 = new Integer(4);

    /**
     * actionId5 backs five names: INSERT_AFTER, i, TASKSTEPS_INSERTAFTER, ADD (through
     * INSERT_AFTER) and MAIN_BAR_ACTION_2. All five are one object, so changing this number moves
     * them together. INSERT_BEFORE is a separate id, 322.
     */
    public static final Integer actionId5 = new Integer(5);

    public static final Integer actionId6 = new Integer(6);

    /**
     * actionId7 backs six names: DELETE, TASKSTEPS_DELETE, DELETE_RESOURCE, k, REMOVE (through
     * DELETE) and MAIN_BAR_ACTION_3. A check against any one of them matches all the others.
     */
    public static final Integer actionId7 = new Integer(7);

    public static final Integer actionId8 = new Integer(8);

    public static final Integer actionId9 = new Integer(9);

    /**
     * actionId10 and actionId11 back ZOOM_IN and ZOOM_OUT, which MAIN_BAR_ACTION_18 and
     * MAIN_BAR_ACTION_19 name in turn.
     */
    public static final Integer actionId10 = new Integer(10);

    public static final Integer actionId11 = new Integer(11);

    public static final Integer actionId12 = new Integer(12);

    public static final Integer actionId13 = new Integer(13);

    /**
     * actionId14 is shared by PRINT, GEN_PRINT and MAIN_BAR_ACTION_22. PRINT_PREVIEW (16, also
     * MAIN_BAR_ACTION_23), PRINT_PDF (24), PRINTER_PAGE_SETUP (37), PDF_PAGE_SETUP (38) and
     * PRINT_HTML (39) each have their own id, so none of them equals PRINT.
     */
    public static final Integer actionId14 = new Integer(14);

    public static final Integer actionId15 = new Integer(15);

    public static final Integer actionId16 = new Integer(16);

    public static final Integer actionId17 = new Integer(17);

    public static final Integer actionId18 = new Integer(18);

    public static final Integer actionId19 = new Integer(19);

    /**
     * AUTO_FIT_COLS and AUTO_FIT_COLUMNS both take actionId20. AUTO_FIT_ROWS takes actionId21 and
     * has no second name.
     */
    public static final Integer actionId20 = new Integer(20);

    public static final Integer actionId21 = new Integer(21);

    /**
     * PROJECT_PREVIOUS takes 22 and PROJECT_NEXT takes 23, and these are also INFO_BAR_ACTION_2
     * and INFO_BAR_ACTION_3.
     */
    public static final Integer actionId22 = new Integer(22);

    public static final Integer actionId23 = new Integer(23);

    public static final Integer actionId24 = new Integer(24);

    /**
     * actionId25 and actionId26 each carry two names: EXPORT_SNAPSHOT_TO_CLIPBOARD with
     * SNAPSHOT_TO_CLIPBOARD, and EXPORT_SNAPSHOT_TO_FILE with SNAPSHOT_TO_FILE. Each pair is a
     * single object.
     */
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
     * The run skips 43 here, and later skips 91 and 203 to 210, so no constant carries those
     * numbers. No name below refers to actionId44.
     */
    public static final Integer actionId44 = new Integer(44);

    /**
     * NEW, OPEN, CLOSE, CLOSE_ALL, SAVE_AS and SAVE_ALL take 45, 46, 47, 48, 51 and 52. FILE_OPEN
     * (282) and FILE_SAVE_AS (283) further down are new ids, so they never equal OPEN or SAVE_AS.
     */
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

    /**
     * REFRESH and COLLABORATION_REFRESH both take actionId77. NAVIGATE_REFRESH is a separate new
     * id, 386, and does not match them.
     */
    public static final Integer actionId77 = new Integer(77);

    public static final Integer actionId78 = new Integer(78);

    /**
     * UNDO, UNDO_LIST, REDO and REDO_LIST take 79 to 82 in that order. MAIN_BAR_ACTION_6 and
     * MAIN_BAR_ACTION_7 point at UNDO and REDO, not at the list forms.
     */
    public static final Integer actionId79 = new Integer(79);

    public static final Integer actionId80 = new Integer(80);

    public static final Integer actionId81 = new Integer(81);

    public static final Integer actionId82 = new Integer(82);

    public static final Integer actionId83 = new Integer(83);

    /**
     * HELP, HELP_CONTENTS and HELP_TOPICS are all actionId84. HELP_GENERAL (85, also
     * MAIN_BAR_ACTION_24) and GEN_HELP (new id 295) have other values, so a test against HELP
     * matches neither of them.
     */
    public static final Integer actionId84 = new Integer(84);

    public static final Integer actionId85 = new Integer(85);

    public static final Integer actionId86 = new Integer(86);

    public static final Integer actionId87 = new Integer(87);

    /**
     * actionId88 backs VIEW_PREF_LIST and MAIN_BAR_ACTION_25. ABOUT takes the id just before it,
     * 87.
     */
    public static final Integer actionId88 = new Integer(88);

    public static final Integer actionId89 = new Integer(89);

    public static final Integer actionId90 = new Integer(90);

    public static final Integer actionId92 = new Integer(92);

    public static final Integer actionId93 = new Integer(93);

    /**
     * PROJECT_STATUS takes 94, PROJECT_SET_FILTER 95, TASK_SET_FILTER 97, PROJECT_FILTER_OFF 102
     * and TASK_FILTER_OFF 103. INFO_BAR_ACTION_1, 4, 9, 5 and 10 point at these in that order.
     */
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

    /**
     * actionId106 backs PROJECT_VIEW, which is also NAV_BAR_ACTION_1.
     */
    public static final Integer actionId106 = new Integer(106);

    public static final Integer actionId107 = new Integer(107);

    public static final Integer actionId108 = new Integer(108);

    public static final Integer actionId109 = new Integer(109);

    public static final Integer actionId110 = new Integer(110);

    public static final Integer actionId111 = new Integer(111);

    /**
     * actionId112 backs COST_ITEM_DISTR_VIEW, the only NAV_BAR slot (NAV_BAR_ACTION_7) whose view
     * name points at a numbered field. The other view slots use new ids, apart from PROJECT_VIEW
     * (106) and PROJECT_TREE_VIEW (202).
     */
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

    /**
     * actionId129 is the value of SAVE. SAVE_ACTION and MAIN_BAR_ACTION_1 point at SAVE, so all
     * three are this one object.
     */
    public static final Integer actionId129 = new Integer(129);

    public static final Integer actionId130 = new Integer(130);

    /**
     * RESORT and RESORT_ALL both take actionId131. SORT is a different new id, 443, shared by bb
     * and MAIN_BAR_ACTION_17.
     */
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

    /**
     * ORG_TREE_VIEW takes actionId142, while REORG_TREE_VIEW and RE_ORG_TREE_VIEW share
     * actionId154, so the two tree views never compare equal.
     */
    public static final Integer actionId142 = new Integer(142);

    /**
     * From here the declarations leave numeric order: 149, 150, 228 and 229 come before 152, and
     * 145, 143, 144, 146 to 148, 163, 193, 151 and others follow later. Each field is set only
     * from its own number, so position has no effect on values. Look up a number by searching, not
     * by position, before using it again.
     */
    public static final Integer actionId149 = new Integer(149);

    public static final Integer actionId150 = new Integer(150);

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

    /**
     * APPROVE and cmdApprove share actionId182, and SUBMIT takes 181. REWORK and cmdRework share
     * 183, and cmdReview takes 184.
     */
    public static final Integer actionId182 = new Integer(182);

    public static final Integer actionId183 = new Integer(183);

    public static final Integer actionId184 = new Integer(184);

    public static final Integer actionId185 = new Integer(185);

    /**
     * ADD_ASSIGNMENTS and ADD_ASSIGNMENT both take actionId186. Like every alias pair here, a
     * rename on one side leaves the other pointing at the same object.
     */
    public static final Integer actionId186 = new Integer(186);

    /**
     * EVAL_TIME_RULES, cmdEvaluateTimeRules and EVALUATE_TIME_RULES all take actionId187.
     */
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

    /**
     * PROJECT_TREE, PROJECT_TREE_VIEW and NAV_BAR_ACTION_9 all resolve to actionId202.
     */
    public static final Integer actionId202 = new Integer(202);

    public static final Integer actionId145 = new Integer(145);

    /**
     * actionId143, actionId144 and actionId146 each carry two names: FILTER_FORM_1 with
     * PROJECT_FILTER_CONTROL, FILTER_FORM_2 with TASK_FILTER_CONTROL, and FILTER_FORM_11 with
     * REPORT_FILTER_CONTROL.
     */
    public static final Integer actionId143 = new Integer(143);

    public static final Integer actionId144 = new Integer(144);

    public static final Integer actionId146 = new Integer(146);

    public static final Integer actionId147 = new Integer(147);

    public static final Integer actionId148 = new Integer(148);

    public static final Integer actionId163 = new Integer(163);

    public static final Integer actionId193 = new Integer(193);

    public static final Integer actionId151 = new Integer(151);

    public static final Integer actionId225 = new Integer(225);

    public static final Integer actionId226 = new Integer(226);

    public static final Integer actionId230 = new Integer(230);

    public static final Integer actionId211 = new Integer(211);

    /**
     * Collaboration names share three ids. NEW_DOCUMENT and collaborationNewDocument take 212.
     * COLLAB_NEW_ISSUE, collaborationNewIssue and NEW_ISSUE take 213. COLLAB_REPLY, NEW_POST and
     * newPost take 214.
     */
    public static final Integer actionId212 = new Integer(212);

    public static final Integer actionId213 = new Integer(213);

    public static final Integer actionId214 = new Integer(214);

    public static final Integer actionId215 = new Integer(215);

    public static final Integer actionId216 = new Integer(216);

    public static final Integer actionId217 = new Integer(217);

    public static final Integer actionId218 = new Integer(218);

    /**
     * LINK_TASK and TASK_LINK share actionId219, and UNLINK_TASK and TASK_UNLINK share
     * actionId220. COLLAB_SEARCH and COLLABORATION_SEARCH share 218.
     */
    public static final Integer actionId219 = new Integer(219);

    public static final Integer actionId220 = new Integer(220);

    public static final Integer actionId221 = new Integer(221);

    public static final Integer actionId222 = new Integer(222);

    public static final Integer actionId223 = new Integer(223);

    public static final Integer actionId224 = new Integer(224);

    public static final Integer actionId227 = new Integer(227);

    /**
     * actionId231 backs PASTE_SPECIAL and MAIN_BAR_ACTION_11.
     */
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
     * actionId244 is the largest numbered field. The new ids below start at 245 and rise through
     * their block, so none equals any actionIdN value or any other new id.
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
    public static final Integer PERMISSION = actionId56;
    /**
     * PERMISSION and PERMISSIONS are the same actionId56 object.
     */
    public static final Integer PERMISSIONS = actionId56;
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
    public static final Integer SAVE = actionId129;
    public static final Integer SAVE_ALL = actionId52;
    public static final Integer SAVE_AS = actionId51;
    /**
     * SAVE_AS_WORKING takes 180, so it is unequal to SAVE_AS (51) and SAVE (129).
     */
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

    // Further names, each for the id its action class is registered under elsewhere by number.

    public static final Integer ADD_ASSIGNMENT = actionId186;
    public static final Integer AUTO_FIT_COLUMNS = actionId20;
    public static final Integer CANCEL = actionId130;
    public static final Integer cmdApprove = actionId182;
    public static final Integer cmdEvaluateTimeRules = actionId187;
    public static final Integer COLLAB_NEW_ISSUE = actionId213;
    public static final Integer COLLAB_REPLY = actionId214;
    public static final Integer COLLAB_SEARCH = actionId218;
    public static final Integer COLLABORATION_REFRESH = actionId77;
    public static final Integer COLLABORATION_SEARCH = actionId218;
    public static final Integer collaborationNewDocument = actionId212;
    public static final Integer collaborationNewIssue = actionId213;
    public static final Integer COPY_CMD_ID = actionId2;
    public static final Integer DELETE_RESOURCE = actionId7;
    public static final Integer EVALUATE_TIME_RULES = actionId187;
    public static final Integer FILTER_FORM_1 = actionId143;
    public static final Integer FILTER_FORM_11 = actionId146;
    public static final Integer FILTER_FORM_2 = actionId144;
    public static final Integer GEN_PRINT = actionId14;
    public static final Integer HELP = actionId84;
    public static final Integer HELP_CONTENTS = actionId84;
    public static final Integer HELP_TOPICS = actionId84;
    public static final Integer i = actionId5;
    public static final Integer k = actionId7;
    public static final Integer LINK_TASK = actionId219;
    public static final Integer NEW_DOCUMENT = actionId212;
    public static final Integer NEW_ISSUE = actionId213;
    public static final Integer NEW_POST = actionId214;
    public static final Integer newPost = actionId214;
    public static final Integer ORG_TREE_VIEW = actionId142;
    public static final Integer PROJECT_FILTER_CONTROL = actionId143;
    public static final Integer PROJECT_FILTER_OFF = actionId102;
    public static final Integer PROJECT_NEXT = actionId23;
    public static final Integer PROJECT_PREVIOUS = actionId22;
    public static final Integer PROJECT_SET_FILTER = actionId95;
    public static final Integer REPORT_FILTER_CONTROL = actionId146;
    public static final Integer RESORT_ALL = actionId131;
    public static final Integer SAVE_ACTION = SAVE;
    public static final Integer separator = actionIdMinus96;
    public static final Integer SPACER = actionIdMinus98;
    public static final Integer TASK_FILTER_CONTROL = actionId144;
    public static final Integer TASK_FILTER_OFF = actionId103;
    public static final Integer TASK_LINK = actionId219;
    public static final Integer TASK_SET_FILTER = actionId97;
    public static final Integer TASK_UNLINK = actionId220;
    public static final Integer TASKSTEPS_INSERTAFTER = actionId5;
    public static final Integer UNLINK_TASK = actionId220;

    // Names whose action nothing registers by number: each got a new id of its own (245 upward),
    // so an action and the listeners waiting for it meet through the one constant.

    public static final Integer ACTIVATE_PROJECT = new Integer(245);
    /**
     * Each value in this block is a new Integer, and the values rise strictly down the list: 245,
     * then 247 to 260, 262 to 305, 322 to 331, 357 to 368, 379 to 404, 406 to 438 and 440 to 473.
     * A new name added here needs a number none of these use.
     */
    public static final Integer ADD_CRIT_CHAIN_RES_LINKS = new Integer(247);
    public static final Integer ADD_LINKS = new Integer(248);
    public static final Integer ALL_FILTERS_OFF = new Integer(249);
    public static final Integer ALLOC_SEARCH = new Integer(250);
    public static final Integer ASSIGN = new Integer(251);
    public static final Integer AUTO_RESET_PASSWORDS = new Integer(252);
    public static final Integer CHAIN_DELINK = new Integer(253);
    public static final Integer CHAIN_LINK = new Integer(254);
    public static final Integer CLEAR_LOCKS = new Integer(255);
    public static final Integer CLOSE_TASKS = new Integer(256);
    public static final Integer COLLAB_FORWARD = new Integer(257);
    public static final Integer COLLAB_MARK_READ = new Integer(258);
    public static final Integer COLLAB_MARK_UNREAD = new Integer(259);
    public static final Integer COLLAB_NEW_TOPIC = new Integer(260);
    /**
     * 261 is skipped between COLLAB_NEW_TOPIC (260) and COLLAB_START (262), as are 246, 306 to
     * 321, 332 to 356, 369 to 378, 405 and 439 elsewhere in the block.
     */
    public static final Integer COLLAB_START = new Integer(262);
    public static final Integer COLLABORATION_ADD_FOLDER = new Integer(263);
    public static final Integer COLLABORATION_CLEAR_SEARCH = new Integer(264);
    public static final Integer COLLABORATION_GOTO_SEARCH = new Integer(265);
    public static final Integer COLLABORATION_PRINTPICKER = new Integer(266);
    public static final Integer COLLAPSE_ALL = new Integer(267);
    public static final Integer COMMITMENT_FILTER_CONTROL = new Integer(268);
    public static final Integer COST_FILTER_CONTROL = new Integer(269);
    public static final Integer COST_FILTER_OFF = new Integer(270);
    public static final Integer COST_NEXT = new Integer(271);
    public static final Integer COST_PREVIOUS = new Integer(272);
    public static final Integer COST_SET_FILTER = new Integer(273);
    public static final Integer COST_STATUS = new Integer(274);
    public static final Integer CREATE_USERS_FROM_RESOURCES = new Integer(275);
    public static final Integer DEACTIVATE_PROJECT = new Integer(276);
    public static final Integer DISSOLVE = new Integer(277);
    public static final Integer DISSOLVE_BUFFERS = new Integer(278);
    public static final Integer EXPAND_ALL = new Integer(279);
    public static final Integer fifthMainBarAction = new Integer(280);
    public static final Integer fifthNavBarAction = new Integer(281);
    public static final Integer FILE_OPEN = new Integer(282);
    public static final Integer FILE_SAVE_AS = new Integer(283);
    public static final Integer FILTER = new Integer(284);
    public static final Integer FILTER_CONTROL = new Integer(285);
    public static final Integer FIND = new Integer(286);
    public static final Integer FIND_REPLACE = new Integer(287);
    public static final Integer firstMainBarAction = new Integer(288);
    public static final Integer firstNavBarAction = new Integer(289);
    public static final Integer FORMAT_COLUMNS = new Integer(290);
    public static final Integer fourthMainBarAction = new Integer(291);
    public static final Integer fourthNavBarAction = new Integer(292);
    public static final Integer FULFILL = new Integer(293);
    public static final Integer GANTT_OVERRIDE = new Integer(294);
    public static final Integer GEN_HELP = new Integer(295);
    public static final Integer GEN_NAV_BACK = new Integer(296);
    public static final Integer GEN_NAV_BOTTOM = new Integer(297);
    public static final Integer GEN_NAV_HIST = new Integer(298);
    public static final Integer GEN_NAV_NEXT = new Integer(299);
    public static final Integer GEN_NAV_TOP = new Integer(300);
    public static final Integer GENERATE_OUTLINE_CODE = new Integer(301);
    public static final Integer GRAPH_VIEW = new Integer(302);
    public static final Integer IDENTIFY_CRIT_CHAIN = new Integer(303);
    public static final Integer IMPORT_FROM_USERS = new Integer(304);
    public static final Integer INDENT = new Integer(305);
    public static final Integer INSERT_BEFORE = new Integer(322);
    public static final Integer INSERT_BUFFERS = new Integer(323);
    public static final Integer INSERT_RECURRING = new Integer(324);
    public static final Integer INSERT_TEMPLATE = new Integer(325);
    public static final Integer INTER_LINK_EDIT = new Integer(326);
    public static final Integer INTER_LINK_UPDATE = new Integer(327);
    public static final Integer JOB_CLASS_TREE_VIEW = new Integer(328);
    public static final Integer LABOR_ASSIGNMENT_FILTER_CONTROL = new Integer(329);
    public static final Integer LABOR_ASSIGNMENT_FILTER_OFF = new Integer(330);
    public static final Integer LABOR_ASSIGNMENT_SET_FILTER = new Integer(331);
    /**
     * MAIN_BAR_FIRST to MAIN_BAR_FIFTH (357 to 361) and firstMainBarAction to sixthMainBarAction
     * are their own ids. They differ from the positional MAIN_BAR_ACTION_n names; for example
     * MAIN_BAR_FIRST is 358 and firstMainBarAction is 288, while MAIN_BAR_ACTION_1 is 129.
     */
    public static final Integer MAIN_BAR_FIFTH = new Integer(357);
    public static final Integer MAIN_BAR_FIRST = new Integer(358);
    public static final Integer MAIN_BAR_FOURTH = new Integer(359);
    public static final Integer MAIN_BAR_SECOND = new Integer(360);
    public static final Integer MAIN_BAR_THIRD = new Integer(361);
    public static final Integer MOVE_DOWN = new Integer(362);
    public static final Integer MOVE_UP = new Integer(363);
    public static final Integer MY_WORK_CALENDAR = new Integer(364);
    public static final Integer MY_WORK_GANTT = new Integer(365);
    public static final Integer MY_WORK_OVERVIEW = new Integer(366);
    public static final Integer MY_WORK_TASKS = new Integer(367);
    public static final Integer MY_WORK_TIMESHEET = new Integer(368);
    /**
     * NAV_BAR_FIRST to NAV_BAR_THIRD (379 to 381) likewise differ from NAV_BAR_ACTION_1 to
     * NAV_BAR_ACTION_3, which resolve to 106, 453 and 387.
     */
    public static final Integer NAV_BAR_FIRST = new Integer(379);
    public static final Integer NAV_BAR_SECOND = new Integer(380);
    public static final Integer NAV_BAR_THIRD = new Integer(381);
    public static final Integer NAVIGATE_FIRST = new Integer(382);
    public static final Integer NAVIGATE_LAST = new Integer(383);
    public static final Integer NAVIGATE_NEXT = new Integer(384);
    public static final Integer NAVIGATE_PREVIOUS = new Integer(385);
    public static final Integer NAVIGATE_REFRESH = new Integer(386);
    public static final Integer NETWORK_VIEW = new Integer(387);
    public static final Integer NEW_RESOURCE = new Integer(388);
    /**
     * NEXT (389) and PREVIOUS (400) are unrelated to NEXT_ITEM and PREVIOUS_ITEM, which alias
     * STATUS_NEXT (445) and STATUS_PREVIOUS (446). They are also unrelated to NAVIGATE_NEXT and
     * NAVIGATE_PREVIOUS (384, 385).
     */
    public static final Integer NEXT = new Integer(389);
    public static final Integer NON_LABOR_ASSIGNMENT_FILTER_OFF = new Integer(390);
    public static final Integer NON_LABOR_ASSIGNMENT_SET_FILTER = new Integer(391);
    public static final Integer OUTDENT = new Integer(392);
    public static final Integer OUTLINE_VIEW = new Integer(393);
    public static final Integer PLANNING_MODE = new Integer(394);
    public static final Integer POOLED_RISK = new Integer(395);
    public static final Integer PORT_FOLDER_VIEW = new Integer(396);
    public static final Integer PORTFOLIO_GANTT = new Integer(397);
    public static final Integer PORTFOLIO_PROJECT = new Integer(398);
    public static final Integer PORTFOLIO_RANK = new Integer(399);
    public static final Integer PREVIOUS = new Integer(400);
    public static final Integer PROJECT_INFO = new Integer(401);
    public static final Integer PROPERTIES = new Integer(402);
    public static final Integer RAC_VIEW = new Integer(403);
    public static final Integer REARRANGE = new Integer(404);
    public static final Integer REMOVE_ACTUALS = new Integer(406);
    public static final Integer REMOVE_BASELINE = new Integer(407);
    public static final Integer REMOVE_CRIT_CHAIN_RES_LINKS = new Integer(408);
    public static final Integer REMOVE_DELAYS = new Integer(409);
    public static final Integer RENUMBER_TASKS = new Integer(410);
    public static final Integer REQUEST_FILTER_CONTROL = new Integer(411);
    public static final Integer RES_LEVEL = new Integer(412);
    public static final Integer RESET_PASSWORD = new Integer(413);
    public static final Integer RESOLVE_RES_CONTENTION = new Integer(414);
    public static final Integer RESOURCE_COMMITMENT_FILTER_OFF = new Integer(415);
    public static final Integer RESOURCE_COMMITMENT_SET_FILTER = new Integer(416);
    public static final Integer RESOURCE_COMMITMENT_STATUS = new Integer(417);
    public static final Integer RESOURCE_DISTR = new Integer(418);
    public static final Integer RESOURCE_FILTER_CONTROL = new Integer(419);
    public static final Integer RESOURCE_FILTER_OFF = new Integer(420);
    public static final Integer RESOURCE_REQUEST_FILTER_OFF = new Integer(421);
    public static final Integer RESOURCE_REQUEST_NEXT = new Integer(422);
    public static final Integer RESOURCE_REQUEST_PREVIOUS = new Integer(423);
    public static final Integer RESOURCE_REQUEST_SET_FILTER = new Integer(424);
    public static final Integer RESOURCE_REQUEST_STATUS = new Integer(425);
    public static final Integer RESOURCE_SET_FILTER = new Integer(426);
    public static final Integer RESOURCE_STATUS = new Integer(427);
    public static final Integer RESOURCE_STATUS_NEXT = new Integer(428);
    public static final Integer RESOURCE_STATUS_PREVIOUS = new Integer(429);
    public static final Integer RESOURCE_VIEW = new Integer(430);
    public static final Integer SAVE_BASELINE = new Integer(431);
    public static final Integer SAVE_CRIT_CHAIN_BUDGET = new Integer(432);
    public static final Integer SAVE_PUBLISH = new Integer(433);
    public static final Integer SCROLL_INTO_VIEW = new Integer(434);
    public static final Integer secondMainBarAction = new Integer(435);
    public static final Integer secondNavBarAction = new Integer(436);
    public static final Integer SEND_ALERT = new Integer(437);
    public static final Integer SET_CURR_BASELINE = new Integer(438);
    public static final Integer SHOW_TASKS = new Integer(440);
    public static final Integer sixthMainBarAction = new Integer(441);
    public static final Integer SKILL_TREE_VIEW = new Integer(442);
    public static final Integer SORT = new Integer(443);
    public static final Integer STATUS_FILTER_OFF = new Integer(444);
    public static final Integer STATUS_NEXT = new Integer(445);
    public static final Integer STATUS_PREVIOUS = new Integer(446);
    public static final Integer STATUS_SET_FILTER = new Integer(447);
    /**
     * SUMMARIZE (448), SUMMARIZE_LEVEL (449) and UNSUMMARIZE (466) are three separate ids.
     * SUMMARIZE_AT_LEVEL below is the only second name among them and points at SUMMARIZE_LEVEL.
     */
    public static final Integer SUMMARIZE = new Integer(448);
    public static final Integer SUMMARIZE_LEVEL = new Integer(449);
    public static final Integer SYNCH = new Integer(450);
    public static final Integer SYNCHRONIZE_PROJECTS = new Integer(451);
    public static final Integer TASK_DISTR_VIEW = new Integer(452);
    public static final Integer TASK_GANTT_VIEW = new Integer(453);
    public static final Integer TASK_NEXT = new Integer(454);
    public static final Integer TASK_PREVIOUS = new Integer(455);
    public static final Integer TASK_STATUS = new Integer(456);
    public static final Integer TASK_TEMPLATE = new Integer(457);
    public static final Integer thirdMainBarAction = new Integer(458);
    public static final Integer thirdNavBarAction = new Integer(459);
    public static final Integer TOGGLE_FILTER_BAR = new Integer(460);
    public static final Integer TOGGLE_SHOW_NON_SUMMARIZED = new Integer(461);
    public static final Integer TOGGLE_STATUS_BAR = new Integer(462);
    public static final Integer TOKEN_PANEL = new Integer(463);
    public static final Integer TRACKING_MODE = new Integer(464);
    public static final Integer TREE_VIEWS = new Integer(465);
    public static final Integer UNSUMMARIZE = new Integer(466);
    public static final Integer UPDATE_BUFFERS = new Integer(467);
    public static final Integer UPDATE_PROGRESS = new Integer(468);
    public static final Integer USER_STATUS_PANEL = new Integer(469);
    public static final Integer USER_VIEW = new Integer(470);
    public static final Integer VIEW_LOCKS = new Integer(471);
    public static final Integer VIEW_OPTIONS = new Integer(472);
    public static final Integer WORK_MODE = new Integer(473);

    // Other names of the same actions as above (a listener or toolbar list and the registered action).

    public static final Integer ACTIVE_RESOURCE = RESOURCE_STATUS;
    /**
     * Each alias here resolves to an earlier object. For example, ADD takes INSERT_AFTER, which is
     * actionId5. ACTIVE_RESOURCE resolves through RESOURCE_STATUS to the Integer 427, and
     * CURRENT_ITEM resolves through USER_STATUS_PANEL to 469.
     */
    public static final Integer ADD = INSERT_AFTER;
    public static final Integer ALLOCATION_SEARCH = ALLOC_SEARCH;
    public static final Integer ar = GANTT_OVERRIDE;
    public static final Integer autoResetPasswords = AUTO_RESET_PASSWORDS;
    public static final Integer bb = SORT;
    public static final Integer clearLocks = CLEAR_LOCKS;
    public static final Integer collapseAllId = COLLAPSE_ALL;
    public static final Integer CURRENT_ITEM = USER_STATUS_PANEL;
    public static final Integer expandAllId = EXPAND_ALL;
    /**
     * FILTER_FORM_12, 20, 21, 5 and 6 point at new ids (329, 411, 268, 269, 419). FILTER_FORM_1, 2
     * and 11 above point at numbered fields, so the FILTER_FORM numbers carry no order of their
     * own.
     */
    public static final Integer FILTER_FORM_12 = LABOR_ASSIGNMENT_FILTER_CONTROL;
    public static final Integer FILTER_FORM_20 = REQUEST_FILTER_CONTROL;
    public static final Integer FILTER_FORM_21 = COMMITMENT_FILTER_CONTROL;
    public static final Integer FILTER_FORM_5 = COST_FILTER_CONTROL;
    public static final Integer FILTER_FORM_6 = RESOURCE_FILTER_CONTROL;
    public static final Integer h = INSERT_BEFORE;
    public static final Integer importFromResources = CREATE_USERS_FROM_RESOURCES;
    public static final Integer NEXT_ITEM = STATUS_NEXT;
    public static final Integer NEXT_RESOURCE = RESOURCE_STATUS_NEXT;
    public static final Integer p = INDENT;
    public static final Integer PORTFOLIO_RANK_VIEW = PORTFOLIO_RANK;
    public static final Integer PREVIOUS_ITEM = STATUS_PREVIOUS;
    public static final Integer PREVIOUS_RESOURCE = RESOURCE_STATUS_PREVIOUS;
    public static final Integer q = OUTDENT;
    public static final Integer REMOVE = DELETE;
    public static final Integer RESOURCE_DISTR_VIEW = RESOURCE_DISTR;
    /**
     * RESOURCE_NEXT and NEXT_RESOURCE both point at RESOURCE_STATUS_NEXT (428), and
     * RESOURCE_PREVIOUS and PREVIOUS_RESOURCE both point at RESOURCE_STATUS_PREVIOUS (429). All
     * four names of each pair and its target are one object.
     */
    public static final Integer RESOURCE_NEXT = RESOURCE_STATUS_NEXT;
    public static final Integer RESOURCE_PREVIOUS = RESOURCE_STATUS_PREVIOUS;
    public static final Integer SET_RESOURCE_FILTER = RESOURCE_SET_FILTER;
    public static final Integer setPassword = RESET_PASSWORD;
    public static final Integer SHOW_TASK = SHOW_TASKS;
    public static final Integer SUMMARIZE_AT_LEVEL = SUMMARIZE_LEVEL;
    public static final Integer TASKSTEPS_INSERTBEFORE = INSERT_BEFORE;
    public static final Integer TOGGLE_SHOW_NON_SUMM = TOGGLE_SHOW_NON_SUMMARIZED;
    public static final Integer u = SCROLL_INTO_VIEW;
    // The planner's default toolbars (PlannerToolBarPreferenceItem) name its actions by position: each
    // is the id the Scheduler registers the action under.
    public static final Integer MAIN_BAR_ACTION_1 = SAVE;
    /**
     * Each slot resolves through its alias to a final object. MAIN_BAR_ACTION_2 reaches actionId5
     * through INSERT_AFTER. MAIN_BAR_ACTION_4 and _5 reach INDENT (305) and OUTDENT (392), the
     * same objects as p and q.
     */
    public static final Integer MAIN_BAR_ACTION_2 = INSERT_AFTER;
    public static final Integer MAIN_BAR_ACTION_3 = DELETE;
    public static final Integer MAIN_BAR_ACTION_4 = INDENT;
    public static final Integer MAIN_BAR_ACTION_5 = OUTDENT;
    public static final Integer MAIN_BAR_ACTION_6 = UNDO;
    public static final Integer MAIN_BAR_ACTION_7 = REDO;
    public static final Integer MAIN_BAR_ACTION_8 = CUT;
    public static final Integer MAIN_BAR_ACTION_9 = COPY;
    public static final Integer MAIN_BAR_ACTION_10 = PASTE;
    public static final Integer MAIN_BAR_ACTION_11 = PASTE_SPECIAL;
    /**
     * MAIN_BAR_ACTION_12 to 16 point at new ids rather than numbered fields: CHAIN_LINK 254,
     * CHAIN_DELINK 253, ADD_LINKS 248, ASSIGN 251 and UPDATE_PROGRESS 468. The same holds for
     * MAIN_BAR_ACTION_17, 20 and 21 (SORT 443, SCROLL_INTO_VIEW 434, FIND_REPLACE 287).
     */
    public static final Integer MAIN_BAR_ACTION_12 = CHAIN_LINK;
    public static final Integer MAIN_BAR_ACTION_13 = CHAIN_DELINK;
    public static final Integer MAIN_BAR_ACTION_14 = ADD_LINKS;
    public static final Integer MAIN_BAR_ACTION_15 = ASSIGN;
    public static final Integer MAIN_BAR_ACTION_16 = UPDATE_PROGRESS;
    public static final Integer MAIN_BAR_ACTION_17 = SORT;
    public static final Integer MAIN_BAR_ACTION_18 = ZOOM_IN;
    public static final Integer MAIN_BAR_ACTION_19 = ZOOM_OUT;
    public static final Integer MAIN_BAR_ACTION_20 = SCROLL_INTO_VIEW;
    public static final Integer MAIN_BAR_ACTION_21 = FIND_REPLACE;
    public static final Integer MAIN_BAR_ACTION_22 = PRINT;
    public static final Integer MAIN_BAR_ACTION_23 = PRINT_PREVIEW;
    public static final Integer MAIN_BAR_ACTION_24 = HELP_GENERAL;
    public static final Integer MAIN_BAR_ACTION_25 = VIEW_PREF_LIST;
    /**
     * NAV_BAR_ACTION_1 to 10 resolve to 106, 453, 387, 393, 452, 418, 112, 302, 202 and 457.
     */
    public static final Integer NAV_BAR_ACTION_1 = PROJECT_VIEW;
    public static final Integer NAV_BAR_ACTION_2 = TASK_GANTT_VIEW;
    public static final Integer NAV_BAR_ACTION_3 = NETWORK_VIEW;
    public static final Integer NAV_BAR_ACTION_4 = OUTLINE_VIEW;
    public static final Integer NAV_BAR_ACTION_5 = TASK_DISTR_VIEW;
    public static final Integer NAV_BAR_ACTION_6 = RESOURCE_DISTR_VIEW;
    public static final Integer NAV_BAR_ACTION_7 = COST_ITEM_DISTR_VIEW;
    public static final Integer NAV_BAR_ACTION_8 = GRAPH_VIEW;
    public static final Integer NAV_BAR_ACTION_9 = PROJECT_TREE_VIEW;
    public static final Integer NAV_BAR_ACTION_10 = TASK_TEMPLATE;
    /**
     * The info-bar slots come in groups of five: project (1 to 5), task (6 to 10) and resource (11
     * to 15). Each group runs status, previous, next, set filter and filter off, and slot 16
     * clears all filters.
     */
    public static final Integer INFO_BAR_ACTION_1 = PROJECT_STATUS;
    public static final Integer INFO_BAR_ACTION_2 = PROJECT_PREVIOUS;
    public static final Integer INFO_BAR_ACTION_3 = PROJECT_NEXT;
    public static final Integer INFO_BAR_ACTION_4 = PROJECT_SET_FILTER;
    public static final Integer INFO_BAR_ACTION_5 = PROJECT_FILTER_OFF;
    public static final Integer INFO_BAR_ACTION_6 = TASK_STATUS;
    public static final Integer INFO_BAR_ACTION_7 = TASK_PREVIOUS;
    public static final Integer INFO_BAR_ACTION_8 = TASK_NEXT;
    public static final Integer INFO_BAR_ACTION_9 = TASK_SET_FILTER;
    public static final Integer INFO_BAR_ACTION_10 = TASK_FILTER_OFF;
    public static final Integer INFO_BAR_ACTION_11 = RESOURCE_STATUS;
    /**
     * INFO_BAR_ACTION_12 goes through two aliases: it takes RESOURCE_PREVIOUS, which takes
     * RESOURCE_STATUS_PREVIOUS, the new Integer 429.
     */
    public static final Integer INFO_BAR_ACTION_12 = RESOURCE_PREVIOUS;
    public static final Integer INFO_BAR_ACTION_13 = RESOURCE_NEXT;
    public static final Integer INFO_BAR_ACTION_14 = RESOURCE_SET_FILTER;
    public static final Integer INFO_BAR_ACTION_15 = RESOURCE_FILTER_OFF;
    public static final Integer INFO_BAR_ACTION_16 = ALL_FILTERS_OFF;
}
