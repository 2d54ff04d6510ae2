/*
 * Builds a demo window holding two docking ports that share one TestCargoSerializer. The editor
 * port gets three editor cargos, then is wrapped in a cargo and docked into the tool port beside
 * six tool cargos, so one port nests inside the other. The toolbar action snapshots both ports,
 * closes them, reloads the snapshots and re-docks the live editor port, running a full
 * save-and-restore round trip.
 */
package com.selsaza.psnext.docking;

import com.selsaza.psnext.framework.StaticContainer;
import com.selsaza.psnext.util.Util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JToolBar;
import javax.swing.WindowConstants;

public class PortTest {
	public Port toolPort;
	public Port editorPort;

	public PortTest() {
		try {
			// Any exception from switching debug mode off is swallowed, so the demo still opens.
			Util.setDebugMode(false);
		} catch (Exception e) {
		}
		StaticContainer.createExclusiveContainer();
		JFrame frame = new JFrame("Form Test");
		frame.setLayout(new BorderLayout());
		frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		frame.setSize(500, 500);
		frame.setLocation(50, 50);

		CargoSerializer serializer = new TestCargoSerializer();
		toolPort = new Port();
		toolPort.setCargoSerializer(serializer);
		editorPort = new Port();
		editorPort.setCargoSerializer(serializer);

		JToolBar toolbar = new JToolBar();
		toolbar.add(new SerializeAction());
		frame.add(toolbar, BorderLayout.NORTH);
		frame.add(toolPort, BorderLayout.CENTER);

		// the last argument of dock is the docking position
		Cargo cargo = serializer.createCargo("EDITOR_1");
		// The first cargo of each port is docked with a null target, and every later dock names a
		// cargo already docked as its target, so this order must be kept.
		editorPort.dock((Cargo) null, cargo, 1);
		editorPort.dock(cargo, serializer.createCargo("EDITOR_2"), 5);
		editorPort.dock(cargo, serializer.createCargo("EDITOR_3"), 5);
		DefaultCargo portCargo = (DefaultCargo) serializer.createCargo("EDITOR_PORT");
		// Ties this cargo to the editor port, so docking the cargo into the tool port nests the
		// editor port there.
		portCargo.setPort(editorPort);
		toolPort.dock((Cargo) null, portCargo, 1);
		Cargo firstToolCargo = serializer.createCargo("TOOL_1");
		toolPort.dock(portCargo, firstToolCargo, 4);
		toolPort.dock(firstToolCargo, serializer.createCargo("TOOL_2"), 5);
		toolPort.dock(firstToolCargo, serializer.createCargo("TOOL_3"), 5);
		Cargo secondToolCargo = serializer.createCargo("TOOL_4");
		toolPort.dock(portCargo, secondToolCargo, 2);
		toolPort.dock(secondToolCargo, serializer.createCargo("TOOL_5"), 5);
		toolPort.dock(secondToolCargo, serializer.createCargo("TOOL_6"), 5);

		frame.setVisible(true);
	}

	static class TestCargoSerializer implements CargoSerializer {
		/**
		 * Maps each cargo name to its tab title, with EDITOR_PORT mapped to an empty title; the
		 * raw HashMap returns Object, so lookups are cast to String.
		 */
		public HashMap titles = new HashMap();

		public TestCargoSerializer() {
			titles.put("EDITOR_1", "abc.java");
			titles.put("EDITOR_2", "pdq.java");
			titles.put("EDITOR_3", "xyz.java");
			titles.put("EDITOR_PORT", "");
			titles.put("TOOL_1", "Packages");
			titles.put("TOOL_2", "Files");
			titles.put("TOOL_3", "Tables");
			titles.put("TOOL_4", "Console");
			titles.put("TOOL_5", "Tasks");
			titles.put("TOOL_6", "Breakpoints");
		}

		@Override
		public Cargo deserialize(Object name) {
			// A null name throws NullPointerException here, and a name missing from titles gives a
			// null title.
			String nameStr = name.toString();
			String title = (String) titles.get(nameStr);

			// The cargo shows this styled label.
			JLabel label = new JLabel(nameStr);
			label.setBackground(Color.WHITE);
			label.setOpaque(true);

			DefaultCargo cargo = new DefaultCargo(nameStr, title, label);
			// Only the cargo that holds the nested editor port is made non-closable.
			if (nameStr.equals("EDITOR_PORT")) {
				cargo.setClosable(false);
			}
			return cargo;
		}

	}

	class SerializeAction extends AbstractAction {
		public SerializeAction() {
			super("Serialize Test");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Both snapshots are taken before either port is closed, so each holds the layout as
			// it was shown.
			Port.Data editor = (Port.Data) editorPort.createData();
			editorPort.closeAll();
			Port.Data tool = (Port.Data) toolPort.createData();
			toolPort.closeAll();

			try {
				editorPort.loadData(editor);
				toolPort.loadData(tool);

				// The editor port is not rebuilt from the snapshot: the reloaded EDITOR_PORT cargo
				// is looked up by name, and the live editorPort, wrapped in a fresh non-closable
				// cargo, is docked against it.
				Cargo cargo = toolPort.findCargoByName("EDITOR_PORT");
				DefaultCargo portCargo = new DefaultCargo("EDITOR_PORT", "", editorPort);
				portCargo.setClosable(false);

				toolPort.dock(cargo, portCargo, 0);
			} catch (Exception ex) {
				// Any failure while reloading or re-docking is only printed.
				ex.printStackTrace();
			}
		}

	}

}
