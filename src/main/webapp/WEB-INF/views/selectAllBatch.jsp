<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>全部批次</title></head>
<body>
<h1>全部批次</h1>
<table id="batches" border="1">
<tr><th>批次号</th><th>影像类型</th><th>柜员</th><th>创建时间</th><th>影像数</th><th>同步状态</th><th>同步时间</th></tr>
</table>
<p id="total"></p>
<script>
fetch('getAllViewBatchs.action?page=1&rp=100').then(function (r) { return r.json(); }).then(function (data) {
  document.getElementById('total').textContent = '共 ' + data.total + ' 条';
  data.rows.forEach(function (row) {
    var c = row.cell, tr = document.getElementById('batches').insertRow();
    [c.batchNo, c.iclsId, c.tellerNo, c.createTime, c.imgAmount, c.syncState, c.syncTime]
      .forEach(function (v) { tr.insertCell().textContent = v; });
  });
});
</script>
</body>
</html>
