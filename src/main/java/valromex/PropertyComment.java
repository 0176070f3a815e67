/*
 * Adds the text of the @return and @task tags to a type comment. Each field stays null when its
 * tag is absent.
 */
package valromex;

public class PropertyComment extends TypeComment {
   private String _returnHtml;
   
   private String _taskHtml;
   
   void setReturnHtml(String returnHtml) {
      _returnHtml = returnHtml;
   }

   public String getReturnHtml() {
      return _returnHtml;
   }

   void setTaskHtml(String taskHtml) {
      _taskHtml = taskHtml;
   }

   public String getTaskHtml() {
      return _taskHtml;
   }
}
