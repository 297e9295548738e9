// Stand-in for the zbar barcode library's SymbolSet (Android-only native code, which cannot run
// here): the barcodes found by the last scan.
package net.sourceforge.zbar;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SymbolSet implements Iterable<Symbol> {
	private final List<Symbol> mSymbols = new ArrayList<Symbol>();

	void add(Symbol symbol) {
		mSymbols.add(symbol);
	}

	public int size() {
		return mSymbols.size();
	}

	public Iterator<Symbol> iterator() {
		return mSymbols.iterator();
	}
}
