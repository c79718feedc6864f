// Stand-in for the ZBar barcode scanner's result (barcodescanner.zbar), which no registry serves in
// this package: the text that a code holds.
package barcodescanner.zbar;

public class Result {

    private final String contents;

    public Result(String contents) {
        this.contents = contents;
    }

    public String getContents() {
        return contents;
    }
}
