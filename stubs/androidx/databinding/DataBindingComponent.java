// Stand-in for the data-binding runtime (androidx.databinding:databinding-runtime), which no
// registry serves here. The build tool would make this interface per app; this app binds no
// adapters through a component, so it is empty.
package androidx.databinding;

public interface DataBindingComponent {
}
