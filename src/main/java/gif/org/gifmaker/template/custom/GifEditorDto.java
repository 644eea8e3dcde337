/*
 * Holds the mutable state of one template frame: the id that names its image file, its display
 * delay, and whether its edited (applied) image replaces the raw one.
 */
package gif.org.gifmaker.template.custom;

public class GifEditorDto {
    private int delay;
    private int id;
    private boolean applied;

    public GifEditorDto(){

    }

    public GifEditorDto(int delay,int id){
        this.delay=delay;
        this.id=id;
        // A new frame starts unedited, so readers pick its raw image.
        applied=false;
    }

    public int getDelay() {
        return delay;
    }

    public boolean isApplied(){
        return applied;
    }
    public  void setDelay(int delay){
        this.delay=delay;
    }

    public  void setApplied(boolean applied){
        this.applied=applied;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
