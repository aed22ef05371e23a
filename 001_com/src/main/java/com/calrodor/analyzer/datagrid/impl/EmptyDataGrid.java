/*
 * Represents a grid with no data. It reports one axis and empty position lists, carries an empty
 * JSON object, and throws IllegalStateException on any cell request.
 */
package com.calrodor.analyzer.datagrid.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.olap4j.Cell;
import org.olap4j.Position;
import org.olap4j.metadata.Member;

public class EmptyDataGrid extends AbstractDataGrid implements Serializable {

	private static final long serialVersionUID = -9003844044674680831L;

	/**
	 * Create a empty grid
	 */
	public EmptyDataGrid() {
		super(new JSONObject());
	}

	@Override
	public Cell getCell(int columnPosition) {
		throw new IllegalStateException();
	}

	@Override
	public Cell getCell(int columnPosition, int rowPosition) {
		throw new IllegalStateException();
	}


	@Override
	public List<Position> getColumnPositions() {
		return new ArrayList<Position>();
	}

	@Override
	public List<Position> getRowPositions() {
		return new ArrayList<Position>();
	}


	/**
	 * Reporting one axis keeps print on the column-only path. With no columns, that path prints
	 * just "Row # 0:" and never calls getCell.
	 */
	@Override
	public int getAxisCount() {
		return 1;
	}
	
	
	/**
	 * Not supported by an empty grid; always throws IllegalStateException.
	 */
	public Member[] getMembers() {
		throw new IllegalStateException();	 
	}

}
